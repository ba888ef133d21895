/*
 * Shows the on-reader waiting screen and the payment app chooser, switching its views as the
 * payment view model reports each state. onCreate postpones the fragment's enter transition for up
 * to one second, and whichever state handler runs first releases it. The app list dialog is shown
 * either by onPaymentAppsList directly or, while the enter transition is still running, by the
 * transition-end listener. The connecting state keeps the root hidden and posts one main-thread
 * message; two seconds later its callback runs the one-shot reveal held in postponedTransition.
 * Views are bound as lateinit fields in onViewCreated, so the state handlers depend on it having
 * run.
 */
package com.zalsavel.payments.android.ui.payment.onreader

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Fade
import androidx.transition.Transition
import androidx.transition.TransitionInflater
import androidx.transition.TransitionListenerAdapter
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import com.zalsavel.payments.android.models.payment.PaymentViewModel.State
import com.zalsavel.payments.android.models.payment.PaymentViewModel.ViewIntent
import com.zalsavel.payments.android.payment.AccessibilityMode
import com.zalsavel.payments.android.ui.R
import com.zalsavel.payments.android.ui.payment.PaymentFragment
import com.zalsavel.payments.android.ui.transition.SlideIn
import java.util.concurrent.TimeUnit

internal class SpinnerFragment : OnReaderPaymentFragment() {
    private lateinit var root: ConstraintLayout
    private lateinit var statusText: TextView
    private lateinit var statusSubtitleText: TextView
    private lateinit var appListDialog: View
    private lateinit var appListOverlayBackground: View
    private lateinit var appListOverlaySpeech: View
    private lateinit var appListDialogCancel: View
    private lateinit var accessibilityHelper: View

    /**
     * Stays true until the enter transition ends; onPaymentAppsList reads it to decide whether to
     * show the app dialog itself or leave that to the transition-end listener.
     */
    private var enterTransitionPostponed = true
    private lateinit var appListAdapter: AppTypesAdapter
    /**
     * One-shot reveal: the handler callback runs it and then clears it, and
     * prepareConnectingToReader does nothing once it is null, so the connecting screen is revealed
     * at most once per fragment instance.
     */
    private var postponedTransition: (() -> Unit)? = ::showConnectingToReader
    /**
     * Runs on the main looper for every message it receives; returning true marks the message
     * handled. Here only message 0, sent by prepareConnectingToReader, is posted to it.
     */
    private val handler =
        Handler(Looper.getMainLooper()) {
            postponedTransition?.invoke()
            postponedTransition = null
            true
        }

    /**
     * Switches to the processing text. The status lines slide and fade in only when they were
     * INVISIBLE, as onCardPresented, onPaymentAppsList or onPinEntrance leave them; if they were
     * already visible, as after the connecting state, only the text changes. The app chooser is
     * hidden and emptied.
     */
    override fun onAuthorizing(state: State.Authorizing) {
        with(root) {
            visibility = View.VISIBLE
        }
        statusText.setText(R.string.please_wait_no_dots)
        statusSubtitleText.setText(R.string.processing_payment)
        if (statusText.visibility == View.INVISIBLE) {
            TransitionManager.beginDelayedTransition(root, createStatusSubtitleTransition())
            statusText.isVisible = true
            statusSubtitleText.isVisible = true
        }
        appListDialog.isVisible = false
        appListOverlayBackground.isVisible = false
        appListOverlaySpeech.isVisible = false
        appListAdapter.update(emptyList())
        accessibilityHelper.isVisible = false
        startPostponedEnterTransition()
    }

    /**
     * Hides the status lines with INVISIBLE rather than GONE, which keeps their layout space and
     * lets onAuthorizing animate them back in; the text is preset for that moment.
     */
    override fun onCardPresented(state: State.CardPresented) {
        with(root) {
            visibility = View.VISIBLE
        }
        with(statusText) {
            visibility = View.INVISIBLE
        }
        with(statusSubtitleText) {
            visibility = View.INVISIBLE
        }
        statusText.setText(R.string.please_wait_no_dots)
        statusSubtitleText.setText(R.string.processing_payment)
        with(appListDialog) {
            isVisible = false
        }
        with(appListOverlayBackground) {
            isVisible = false
        }
        with(appListOverlaySpeech) {
            isVisible = false
        }
        with(accessibilityHelper) {
            isVisible = false
        }
        appListAdapter.update(emptyList())
        startPostponedEnterTransition()
    }

    override fun onConnectingToReader(state: State.ConnectingToReader) {
        prepareConnectingToReader()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (enterTransition as? Transition)?.addListener(
            object : TransitionListenerAdapter() {
                // Runs when the enter transition finishes. If apps arrived while it was playing,
                // this shows the dialog that onPaymentAppsList held back; it is skipped while the
                // fragment is being removed.
                override fun onTransitionEnd(transition: Transition) {
                    if (!appListAdapter.isEmpty() && !isRemoving) {
                        appListDialog.isVisible = true
                        appListOverlayBackground.isVisible = true
                        appListOverlaySpeech.isVisible = true
                    }
                    enterTransitionPostponed = false
                }
            },
        )
        // Holds the enter transition until a state handler calls startPostponedEnterTransition or
        // one second passes, whichever comes first.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? = inflater.inflate(R.layout.payment_fragment_onreader_spinner, container, false)

    /**
     * Fills the chooser with state.apps and shows the accessibility layer only in speech mode. If
     * the enter transition has already ended, the dialog appears at once; otherwise
     * enterTransitionPostponed is still true and the transition-end listener shows it.
     */
    override fun onPaymentAppsList(state: State.PaymentAppsList) {
        with(root) {
            visibility = View.VISIBLE
        }
        with(statusText) {
            visibility = View.INVISIBLE
        }
        with(statusSubtitleText) {
            visibility = View.INVISIBLE
        }
        statusText.setText(R.string.please_wait_no_dots)
        statusSubtitleText.setText(R.string.processing_payment)
        appListAdapter.update(state.apps)
        accessibilityHelper.isVisible = state.info.accessibilityMode is AccessibilityMode.SpeechMode
        startPostponedEnterTransition()
        if (!enterTransitionPostponed) {
            appListDialog.isVisible = true
            appListOverlayBackground.isVisible = true
            appListOverlaySpeech.isVisible = true
        }
    }

    /**
     * Leaves only the empty root while PIN entry is in progress; the status lines stay INVISIBLE
     * so that a later onAuthorizing can animate them in.
     */
    override fun onPinEntrance(state: State.PinEntrance) {
        with(root) {
            visibility = View.VISIBLE
        }
        statusText.visibility = View.INVISIBLE
        statusSubtitleText.visibility = View.INVISIBLE
        appListDialog.isVisible = false
        appListOverlayBackground.isVisible = false
        appListOverlaySpeech.isVisible = false
        accessibilityHelper.isVisible = false
        appListAdapter.update(emptyList())
        startPostponedEnterTransition()
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        root = view.findViewById(R.id.payment_spinner_card_root_view)
        statusText = view.findViewById(R.id.payment_spinner_type_status)
        statusSubtitleText = view.findViewById(R.id.payment_spinner_type_status_subtitle)
        statusText.setText(R.string.please_wait)
        // The root starts hidden; a state handler or the delayed connecting reveal makes it
        // visible.
        root.visibility = View.INVISIBLE
        appListDialog = view.findViewById(R.id.apps_list_dialog)
        appListOverlayBackground = view.findViewById(R.id.apps_list_dialog_overlay_background)
        appListOverlaySpeech = view.findViewById(R.id.apps_list_dialog_overlay_speech)
        appListDialogCancel = view.findViewById(R.id.apps_list_cancel)
        accessibilityHelper = view.findViewById(R.id.apps_list_accessibility_layer)
        appListAdapter = AppTypesAdapter(layoutInflater)
        appListDialogCancel.setOnClickListener {
            // Cancelling the chooser goes through the activity's back handling rather than through
            // a view intent.
            activity?.onBackPressed()
        }
        view.findViewById<RecyclerView>(R.id.card_types_list).apply {
            layoutManager =
                LinearLayoutManager(
                    requireContext(),
                    LinearLayoutManager.VERTICAL,
                    false,
                )
            adapter = appListAdapter
        }
        // -1 means the guideline keeps its layout position
        getGuideLineStartPercentOrDefault(-1f)
            .takeIf { it != -1f }
            ?.apply {
                view
                    .findViewById<Guideline>(R.id.guide_line_outer_area_bottom)
                    .setGuidelinePercent(this)
            }
    }

    /**
     * Slide and fade both target the two status lines, so the lines move in by the offset
     * dimension while fading from transparent.
     */
    @SuppressLint("RestrictedApi")
    private fun createStatusSubtitleTransition() =
        TransitionSet().apply {
            addTransition(
                SlideIn().apply {
                    addTarget(statusSubtitleText)
                    addTarget(statusText)
                    setDelta(resources.getDimension(R.dimen.payment_onreader_transition_translate_offset))
                },
            )
            addTransition(
                Fade().apply {
                    mode = Fade.IN
                    addTarget(statusText)
                    addTarget(statusSubtitleText)
                },
            )
        }

    private fun showConnectingToReader() {
        // Returns early when the fragment is detached or being removed, because the message can
        // arrive up to two seconds after it was posted.
        context ?: return
        if (isRemoving) return

        val transition =
            TransitionInflater
                .from(requireContext())
                .inflateTransition(R.transition.payment_onreader_spinner_enter_default)
        root.visibility = View.VISIBLE
        TransitionManager.beginDelayedTransition(root, transition)
    }

    private fun prepareConnectingToReader() {
        // Does nothing once the reveal has run, so a repeated connecting state does not hide a
        // root that is already showing.
        postponedTransition ?: return
        with(root) {
            visibility = View.INVISIBLE
        }
        with(statusText) {
            visibility = View.VISIBLE
        }
        with(statusSubtitleText) {
            visibility = View.VISIBLE
        }
        statusText.setText(R.string.please_wait_no_dots)
        statusSubtitleText.setText(R.string.payment_configuring_reader)
        // Releases the fragment's enter transition while the root itself stays hidden until the
        // delayed reveal.
        startPostponedEnterTransition()
        // The connecting state is revealed only after a two second delay
        if (!handler.hasMessages(0)) {
            // The hasMessages check stops repeated connecting states from queuing a second reveal;
            // the handler callback turns message 0 into showConnectingToReader.
            handler.sendEmptyMessageDelayed(0, 2000L)
        }
    }

    /**
     * Holds the app names shown in the chooser. update replaces the whole list and redraws every
     * row, and isEmpty tells the transition-end listener whether apps are waiting.
     */
    inner class AppTypesAdapter(private val layoutInflater: LayoutInflater) :
        RecyclerView.Adapter<AppTypeViewHolder>() {
        private var apps: List<String> = emptyList()

        override fun getItemCount(): Int = apps.size

        override fun onBindViewHolder(
            holder: AppTypeViewHolder,
            position: Int,
        ) = holder.bind(apps[position])

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int,
        ) = AppTypeViewHolder(layoutInflater.inflate(R.layout.payment_dialog_item_app, parent, false))

        fun isEmpty() = apps.isEmpty()

        fun update(apps: List<String>) {
            this.apps = apps
            notifyDataSetChanged()
        }
    }

    inner class AppTypeViewHolder(
        view: View,
    ) : RecyclerView.ViewHolder(view) {
        private val textView = view.findViewById<TextView>(R.id.app_name)

        init {
            itemView.setOnClickListener {
                // Sends the row's adapter position as the selection; this is the index into the
                // list last passed to update.
                viewIntent(ViewIntent.SelectApp(adapterPosition))
            }
        }

        fun bind(name: String) {
            with(this.textView) {
                text = name
            }
            // The name also serves as the row's content description for accessibility services.
            with(this@AppTypeViewHolder.itemView) {
                contentDescription = name
            }
        }
    }

    /**
     * The companion is itself a () -> PaymentFragment, so it can be passed wherever a fragment
     * factory is expected; each call builds a new SpinnerFragment.
     */
    companion object Factory : () -> PaymentFragment {
        override fun invoke(): PaymentFragment = SpinnerFragment()
    }
}
