/*
 * Drives the on-reader payment spinner screen: each payment state callback from the view model
 * shows or hides the status texts, the app-selection dialog and the accessibility layer inside one
 * root layout. The fragment's enter transition is postponed in onCreate, and every state handler
 * starts it. The transition's end listener clears enterTransitionPostponed and shows the app
 * dialog if apps arrived before it ended. The connecting state hides the root and queues one
 * delayed handler message, which runs the stored reveal at most once. Tapping an app row sends its
 * list position back to the view model as a SelectApp intent.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.onreader

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Fade
import androidx.transition.Transition
import androidx.transition.TransitionInflater
import androidx.transition.TransitionListenerAdapter
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.payment.AccessibilityMode
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import com.torlatro.sdk.feature.cardreader.ui.transition.SlideIn
import java.util.concurrent.TimeUnit

class SpinnerFragment : OnReaderPaymentFragment() {
    // Runs the pending connecting-to-reader transition once, after the delay posted in prepareConnectingToReader
    private val handler = Handler(Looper.getMainLooper()) {
        // Clearing the stored action after it runs makes prepareConnectingToReader return early
        // from then on, so later connecting states neither hide the root again nor queue another
        // reveal. Returning true marks the message as handled.
        postponedTransition?.invoke()
        postponedTransition = null
        true
    }

    private lateinit var root: ConstraintLayout
    private lateinit var statusText: TextView
    private lateinit var statusSubtitleText: TextView

    private lateinit var appListDialog: View
    private lateinit var appListOverlayBackground: View
    private lateinit var appListOverlaySpeech: View
    private lateinit var appListDialogCancel: View
    private lateinit var accessibilityHelper: View

    private lateinit var appListAdapter: AppTypesAdapter

    /**
     * Stays true until the enter transition's end listener runs. onPaymentAppsList reads it to
     * decide whether to show the app dialog itself or leave that to the listener.
     */
    private var enterTransitionPostponed = true

    /**
     * The companion object is itself a () -> PaymentFragment, so SpinnerFragment can be passed
     * wherever a fragment factory function is expected. Each invocation builds a new instance.
     */
    companion object Factory : () -> PaymentFragment {
        override fun invoke(): PaymentFragment = SpinnerFragment()
    }

    /**
     * Starts non-null so the first connecting state queues the reveal. It becomes null once the
     * handler has run it.
     */
    private var postponedTransition: (() -> Unit)? = ::showConnectingToReader

    /**
     * Slides both status texts in by a dimension-resource offset while fading them in. Only
     * onAuthorizing uses it, when the texts had been hidden by an earlier state.
     */
    private fun createStatusSubtitleTransition() =
        TransitionSet().apply {
            addTransition(SlideIn().apply {
                addTarget(statusSubtitleText)
                addTarget(statusText)

                setDelta(resources.getDimension(R.dimen.payment_onreader_transition_translate_offset))
            })
            addTransition(Fade().apply {
                mode = Fade.IN
                addTarget(statusText)
                addTarget(statusSubtitleText)
            })
        }

    private fun prepareConnectingToReader() {
        // After the delayed reveal has run, this state changes nothing.
        if (postponedTransition == null)
            return

        // The root is hidden here so the inflated transition in showConnectingToReader has
        // something to fade in. The texts are made visible now so they appear together with the
        // root.
        root.isInvisible = true
        statusText.isVisible = true
        statusSubtitleText.isVisible = true

        statusText.setText(R.string.please_wait_no_dots)
        statusSubtitleText.setText(R.string.payment_configuring_reader)

        startPostponedEnterTransition()

        // Repeated connecting states could each queue a message; the hasMessages check keeps a
        // single pending reveal, 2000 ms after the first call.
        if (!handler.hasMessages(0))
            handler.sendEmptyMessageDelayed(0, 2000)
    }

    internal fun showConnectingToReader() {
        // This runs from a delayed message, so it stops if the fragment has lost its context or is
        // being removed by then.
        val context = context ?: return

        if (isRemoving) return

        val transition = TransitionInflater.from(context).inflateTransition(R.transition.payment_onreader_spinner_enter_default)
        TransitionManager.beginDelayedTransition(root, transition)
        root.isVisible = true
    }

    override fun onAuthorizing(state: PaymentViewModel.State.Authorizing) {
        root.isVisible = true
        statusText.setText(R.string.please_wait_no_dots)
        statusSubtitleText.setText(R.string.processing_payment)

        // The animated entry runs only when a card, PIN or app-list state had left the texts
        // invisible. If the texts are already showing, only their wording changes.
        if (statusText.isInvisible) {
            val transition = createStatusSubtitleTransition()
            TransitionManager.beginDelayedTransition(root, transition)
            statusText.isVisible = true
            statusSubtitleText.isVisible = true
        }


        // Emptying the adapter as well as hiding the dialog means the enter-transition end
        // listener sees an empty list and will not bring the dialog back.
        appListDialog.isGone = true
        appListOverlayBackground.isGone = true
        appListOverlaySpeech.isGone = true
        appListAdapter.update(emptyList())
        accessibilityHelper.isGone = true
        startPostponedEnterTransition()
    }

    override fun onCardPresented(state: PaymentViewModel.State.CardPresented) {
        root.isVisible = true
        // isInvisible keeps the texts' layout space and sets the state that onAuthorizing tests
        // before animating them back in.
        statusText.isInvisible = true
        statusSubtitleText.isInvisible = true

        statusText.setText(R.string.please_wait_no_dots)
        statusSubtitleText.setText(R.string.processing_payment)
        appListDialog.isGone = true
        appListOverlayBackground.isGone = true
        appListOverlaySpeech.isGone = true
        accessibilityHelper.isGone = true
        appListAdapter.update(emptyList())

        startPostponedEnterTransition()
    }

    override fun onConnectingToReader(state: PaymentViewModel.State.ConnectingToReader) {
        prepareConnectingToReader()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (enterTransition as? Transition)?.addListener(object : TransitionListenerAdapter() {
            override fun onTransitionEnd(transition: Transition) {
                if (!appListAdapter.isEmpty() && !isRemoving) {
                    appListDialog.isVisible = true
                    appListOverlayBackground.isVisible = true
                    appListOverlaySpeech.isVisible = true
                }

                enterTransitionPostponed = false
            }
        })

        // Waits up to one second for the first state callback to call
        // startPostponedEnterTransition. After that the transition starts anyway.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.payment_fragment_onreader_spinner, container, false)

    override fun onPaymentAppsList(state: PaymentViewModel.State.PaymentAppsList) {
        root.isVisible = true
        statusText.isInvisible = true
        statusSubtitleText.isInvisible = true

        statusText.setText(R.string.please_wait_no_dots)
        statusSubtitleText.setText(R.string.processing_payment)
        appListAdapter.update(state.apps)
        // The accessibility layer is shown only in speech accessibility mode and hidden otherwise.
        accessibilityHelper.isVisible = state.info.accessibilityMode is AccessibilityMode.SpeechMode

        startPostponedEnterTransition()

        // If the enter transition has already ended, the dialog is shown now, because the end
        // listener will not run again.
        if (!enterTransitionPostponed) {
            appListDialog.isVisible = true
            appListOverlayBackground.isVisible = true
            appListOverlaySpeech.isVisible = true
        }
    }

    override fun onPinEntrance(state: PaymentViewModel.State.PinEntrance) {
        root.isVisible = true
        statusText.isInvisible = true
        statusSubtitleText.isInvisible = true
        appListDialog.isGone = true
        appListOverlayBackground.isGone = true
        appListOverlaySpeech.isGone = true
        accessibilityHelper.isGone = true
        appListAdapter.update(emptyList())
        startPostponedEnterTransition()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        root = view.findViewById(R.id.payment_spinner_card_root_view)
        statusText = view.findViewById(R.id.payment_spinner_type_status)
        statusSubtitleText = view.findViewById(R.id.payment_spinner_type_status_subtitle)
        statusText.setText(R.string.please_wait)
        // The root starts invisible and is revealed by a state handler or by the delayed
        // connecting fade-in.
        root.isInvisible = true

        appListDialog = view.findViewById(R.id.apps_list_dialog)
        appListOverlayBackground = view.findViewById(R.id.apps_list_dialog_overlay_background)
        appListOverlaySpeech = view.findViewById(R.id.apps_list_dialog_overlay_speech)
        appListDialogCancel = view.findViewById(R.id.apps_list_cancel)
        accessibilityHelper = view.findViewById(R.id.apps_list_accessibility_layer)
        appListAdapter = AppTypesAdapter(layoutInflater)
        // Cancelling the app dialog goes through the activity's back handling.
        appListDialogCancel.setOnClickListener {
            activity?.onBackPressed()
        }

        (view.findViewById(R.id.card_types_list) as RecyclerView).apply {
            layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
            adapter = appListAdapter
        }

        // -1f marks "no value", in which case the guideline keeps its layout-defined position.
        val percent = getGuideLineStartPercentOrDefault(-1f)
        if (percent != -1f) {
            (view.findViewById(R.id.guide_line_outer_area_bottom) as Guideline).setGuidelinePercent(percent)
        }
    }

    inner class AppTypeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val textView: TextView = view.findViewById(R.id.app_name)

        init {
            view.setOnClickListener {
                // The adapter position is the index into the apps list that the adapter last
                // received.
                viewIntent(PaymentViewModel.ViewIntent.SelectApp(adapterPosition))
            }
        }

        fun bind(s: String) {
            textView.text = s
            // The item's content description is set to the app name so screen readers announce it.
            itemView.contentDescription = s
        }
    }

    inner class AppTypesAdapter(val layoutInflater: LayoutInflater) : RecyclerView.Adapter<AppTypeViewHolder>() {
        var apps: List<String> = emptyList()

        override fun getItemCount(): Int = apps.size

        fun isEmpty() = apps.isEmpty()

        /**
         * Swaps in the new list and refreshes every row. An empty list makes isEmpty true for the
         * enter-transition listener.
         */
        fun update(apps: List<String>) {
            this.apps = apps
            notifyDataSetChanged()
        }

        override fun onBindViewHolder(holder: AppTypeViewHolder, position: Int) = holder.bind(apps[position])

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppTypeViewHolder {
            val view = layoutInflater.inflate(R.layout.payment_dialog_item_app, parent, false)
            return AppTypeViewHolder(view)
        }
    }
}
