/*
 * Runs the payment step in which the customer presents a card, showing the amount, installments, a
 * prompt matched to reader capabilities and entry status, the reader image and a contactless or
 * chip-card animation. After a card is presented, a reading spinner replaces these, and a list of
 * payment apps can be shown for selection. State callbacks from the base class drive the screen.
 * While the enter transition is postponed (isAnimationScheduled), they store their animation work
 * in scheduledCardAnimation and release the transition, and the enter-transition listener runs
 * that work. Layout moves use ConstraintSet changes animated by ChangeBounds, and their end
 * listeners start drawables only when the fragment is resumed. stopAnimations resets all of it.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.ondevice

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import androidx.transition.ChangeBounds
import androidx.transition.Transition
import androidx.transition.TransitionListenerAdapter
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import com.torlatro.sdk.commons.accessibility.announceText
import com.torlatro.sdk.commons.accessibility.getAccessibilityManager
import com.torlatro.sdk.commons.accessibility.requestAccessibilityFocus
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.payment.BatteryStatus
import com.torlatro.sdk.feature.cardreader.payment.CardEntryStatus
import com.torlatro.sdk.feature.cardreader.payment.SelectedReaderInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.resources.toReaderResources
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import com.torlatro.sdk.feature.cardreader.ui.util.AnimatableRestarter
import com.torlatro.sdk.feature.cardreader.ui.util.formatCurrencyAsOttoAmount
import java.util.concurrent.TimeUnit

internal class PresentCardFragment : PaymentFragment() {
    /**
     * Animation work deferred while the enter transition is postponed; the enter-transition
     * listener invokes it, and stopAnimations or the immediate path of onCardPresented clear it.
     */
    private var scheduledCardAnimation: (() -> Unit)? = null
    /**
     * True from onCreate until the enter transition ends; each state callback checks it to choose
     * between deferring its animation and running it now.
     */
    private var isAnimationScheduled: Boolean = false
    /**
     * The looping pulse or chip-card animation shown in backgroundAnimationView.
     */
    private var backgroundAnimation: AnimatedVectorDrawableCompat? = null
    /**
     * The contactless card animation shown in frontAnimationView.
     */
    private var frontAnimation: AnimatedVectorDrawableCompat? = null
    /**
     * The spinner built by showCardReadingProgress; it is kept so stopAnimations and later states
     * can stop it.
     */
    private var progressDrawable: CircularProgressDrawable? = null

    private lateinit var paymentRoot: ConstraintLayout
    private lateinit var backgroundAnimationView: ImageView
    private lateinit var batteryIcon: ImageView
    private lateinit var cardPresentType: TextView
    private lateinit var groupdConaclessProviders: View
    private lateinit var installmentsOptionView: TextView
    private lateinit var readerImage: ImageView
    private lateinit var viewAmount: OttoTotalAmountComponent
    private lateinit var accessibilityGroup: View
    private lateinit var readerBackground: ImageView
    private lateinit var readerPreviousBackground: ImageView
    private lateinit var appListOverlay: View
    private lateinit var appListDialog: View
    private lateinit var appListAdapter: AppTypesAdapter
    private lateinit var readerDeprecationBanner: View
    private lateinit var footerContentDescriptionView: View

    private lateinit var frontAnimationView: ImageView

    /**
     * Row for one payment app name; a tap sends SelectApp with the holder's adapter position,
     * which is the index into the adapter's apps list.
     */
    internal inner class AppTypeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal val textView: TextView = view.findViewById(R.id.app_name)

        init {
            view.setOnClickListener {
                viewIntent(PaymentViewModel.ViewIntent.SelectApp(adapterPosition))
            }
        }

        internal fun bind(item: String) {
            textView.text = item
        }
    }

    internal inner class AppTypesAdapter(private val layoutInflater: LayoutInflater) :
        RecyclerView.Adapter<AppTypeViewHolder>() {

        /**
         * The app names to show; it is replaced as a whole, never edited in place, and a change
         * needs notifyDataSetChanged.
         */
        internal var apps: List<String> = listOf()

        override fun getItemCount(): Int {
            return apps.size
        }

        internal fun update(apps: List<String>) {
            this.apps = apps
            notifyDataSetChanged()
        }

        /**
         * Binds by position into apps, so the row index, the list index and the SelectApp index
         * all match.
         */
        override fun onBindViewHolder(holder: AppTypeViewHolder, position: Int) {
            val app = apps[position]
            holder.textView.text = app
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppTypeViewHolder {
            val view = layoutInflater.inflate(R.layout.payment_item_app, parent, false)
            return AppTypeViewHolder(view)
        }

    }

    /**
     * Opens the reader-deprecation URL, which is translated from the account locale; when no
     * activity can handle ACTION_VIEW, the error is only logged.
     */
    private fun onReaderDeprecationBannerClick() {
        val url =
            InternalDependencyHolder.instance.translations.translate(
                Translations.LocaleSource.Account,
                R.string.url_reader_deprecated

            )
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            Log.presentCardFragment.e("Error, no activity found to handle $url", e)
        }
    }

    /**
     * Entry-status checks come before capability checks. For example, a reader with both
     * contactless and magstripe whose status is PresentChip shows the insert-card text. A reader
     * with contactless but no magstripe falls through to the else branch and also shows
     * insert-card.
     */
    private fun setCardRequestMessage(readerInfo: SelectedReaderInfo, transactionInfo: TransactionInfo) {
        val hasContactless = readerInfo.capabilities.hasContactless
        val hasMagstripe = readerInfo.capabilities.hasMagstripe
        val cardTypeMessageResId = when {
            transactionInfo.cardEntryStatus == CardEntryStatus.ScaChallenge ->
                R.string.payment_declined_sca_subtitle

            transactionInfo.cardEntryStatus == CardEntryStatus.PresentChip ->
                R.string.payment_reader_display_insert_card

            hasContactless && hasMagstripe ->
                R.string.payment_tap_or_insert_or_swipe_card

            !hasContactless && hasMagstripe ->
                R.string.payment_swipe_or_insert_card_text

            else -> R.string.payment_reader_display_insert_card
        }
        cardPresentType.setText(cardTypeMessageResId)
        // The same string is used as content description, so screen readers read the prompt as
        // shown.
        cardPresentType.contentDescription = getString(cardTypeMessageResId)
        // Only an SCA challenge switches the prompt to the error text style; every other status
        // uses the normal bold style.
        TextViewCompat.setTextAppearance(cardPresentType,
            if (transactionInfo.cardEntryStatus == CardEntryStatus.ScaChallenge) R.style.TextAppearance_Otto_LargeBoldError else R.style.TextAppearance_Otto_LargeBold
        )

        // Moves accessibility focus onto the group so the new prompt is what gets read next.
        requestAccessibilityFocus(accessibilityGroup)
    }

    /**
     * formatInstallments returns null when there is nothing to show, and the view is then removed
     * from layout with GONE.
     */
    private fun setInstallments(info: TransactionInfo) {
        val installmantString = formatInstallments(info)
        if (installmantString != null) {
            installmentsOptionView.text = installmantString
            installmentsOptionView.visibility = View.VISIBLE
        } else {
            installmentsOptionView.visibility = View.GONE
        }
    }

    private fun showBatteryIconIfNeeded(info: SelectedReaderInfo) {
        // A low battery makes the icon fade in from alpha 0 over the shared enter duration; any
        // other status hides it.
        if (info.batteryStatus == BatteryStatus.LowLevel) {
            batteryIcon.alpha = 0F
            batteryIcon.visibility = View.VISIBLE
            val animation = ObjectAnimator.ofFloat(batteryIcon, "alpha", 0f, 1f)
            animation.duration =
                resources.getInteger(R.integer.payment_enter_animation_duration).toLong()

            animation.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // onAnimationEnd also runs when the animator is cancelled, so the icon still
                    // ends fully opaque.
                    batteryIcon.alpha = 1F
                }
            })
            animation.start()
        } else {
            batteryIcon.visibility = View.GONE
        }
    }

    /**
     * Moves the reader image into the inner area with an animated bounds change. When that ends,
     * the presented-card circle starts, the front view fades out, and the front view is then given
     * the spinner at full opacity.
     */
    private fun showCardReadingProgress() {
        val cardProgressDrawable = CircularProgressDrawable(requireContext())
        cardProgressDrawable.setStrokeWidth(resources.getDimension(R.dimen.card_reading_progress_stroke))
        cardProgressDrawable.setColorSchemeColors(
            ResourcesCompat.getColor(
                resources,
                R.color.progressIndicator,
                null
            )
        )
        // Kept in the field so the fade-out end, stopAnimations and onPaymentAppsList all reach
        // the same spinner.
        progressDrawable = cardProgressDrawable

        // Stops and removes the pulse or chip-card animation before the move, so it does not keep
        // playing behind the spinner.
        backgroundAnimation?.clearAnimationCallbacks()
        backgroundAnimation?.stop()
        backgroundAnimationView.setImageDrawable(null)

        // The reader image is pinned between the inner-area guides: its bottom to the top of the
        // inner-bottom view and its top to the bottom of the inner-top view.
        val constraintSet = ConstraintSet()
        constraintSet.clone(paymentRoot)
        constraintSet.connect(
            R.id.payment_present_card_reader_image,
            ConstraintSet.BOTTOM,
            R.id.payment_image_inner_area_bottom,
            ConstraintSet.TOP,
            0
        )
        constraintSet.connect(
            R.id.payment_present_card_reader_image,
            ConstraintSet.TOP,
            R.id.payment_image_inner_area_top,
            ConstraintSet.BOTTOM,
            0
        )

        constraintSet.applyTo(paymentRoot)
        val transition = TransitionSet()
        // Only readerImage is targeted, so only its move is animated and other views jump to their
        // new places.
        val boundsTransition = ChangeBounds()
        boundsTransition.addTarget(readerImage)
        transition.addTransition(boundsTransition)

        transition.duration =
            resources.getInteger(R.integer.payment_enter_animation_duration).toLong()

        transition.addListener(object : TransitionListenerAdapter() {
            override fun onTransitionEnd(transition: Transition) {
                // The transition can end after the fragment has left the resumed state; returning
                // early avoids requireContext and avoids starting drawables for a screen that is
                // not shown.
                if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    return
                }
                val readerAnimatedDrawable = AnimatedVectorDrawableCompat.create(
                    requireContext(), R.drawable.payment_circle_card_presented_animation
                )
                readerBackground.setImageDrawable(readerAnimatedDrawable)

                val animation = ObjectAnimator.ofFloat(frontAnimationView, "alpha", 1f, 0f)
                animation.duration =
                    resources.getInteger(R.integer.payment_enter_animation_duration).toLong()

                animation.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // stopAnimations empties both animation views and drops deferred work, but
                        // it only stops the spinner, so progressDrawable is still there to be set
                        // and started next.
                        stopAnimations()
                        frontAnimationView.alpha = 1F
                        frontAnimationView.setImageDrawable(progressDrawable)
                        progressDrawable?.start()
                    }
                })
                animation.start()
                // create can return null, so the circle animation is started through a safe call.
                readerAnimatedDrawable?.start()
            }
        })


        TransitionManager.beginDelayedTransition(paymentRoot, transition)

    }

    /**
     * The front animation's color follows the reader color, with Unknown using the white asset.
     * Both the front and the pulse drawables are looped through an AnimatableRestarter built with
     * their view.
     */
    private fun showContactlessAnimation(readerInfo: SelectedReaderInfo) {
        val resource = when (readerInfo.color) {
            ReaderColor.Unknown,
            ReaderColor.White -> R.drawable.payment_contactless_card_white_animation

            ReaderColor.Black -> R.drawable.payment_contactless_card_black_animation
            ReaderColor.Ocean -> R.drawable.payment_contactless_card_ocean_animation

        }
        frontAnimation =
            AnimatedVectorDrawableCompat.create(requireContext(), resource)

        frontAnimationView.setImageDrawable(frontAnimation)
        frontAnimation?.apply {
            start()
            registerAnimationCallback(
                AnimatableRestarter(
                    frontAnimationView,
                    this
                )
            )
        }

        backgroundAnimation = AnimatedVectorDrawableCompat.create(
            requireContext(),
            R.drawable.payment_contactless_pulse_animation
        )

        backgroundAnimationView.setImageDrawable(backgroundAnimation)

        backgroundAnimation?.apply {
            registerAnimationCallback(
                AnimatableRestarter(
                    backgroundAnimationView,
                    this
                )
            )
            start()
        }
    }

    /**
     * Moves the reader image to the outer area, stops the contactless animations, and starts the
     * chip-card drawable for the reader color once the move ends. Unknown color uses the white
     * asset.
     */
    private fun showInsertCardAnimation(readerInfo: SelectedReaderInfo) {
        val animation: Int = when (readerInfo.color) {
            ReaderColor.White, ReaderColor.Unknown ->
                R.drawable.payment_chip_card_white_animation

            ReaderColor.Black ->
                R.drawable.payment_chip_card_black_animation

            ReaderColor.Ocean ->
                R.drawable.payment_chip_card_ocean_animation
        }

        // The reader image's bottom is pinned to the top of the outer center view and its top to
        // the bottom of the above-top view.
        val constraintSet = ConstraintSet()
        constraintSet.clone(paymentRoot)
        constraintSet.connect(
            R.id.payment_present_card_reader_image,
            ConstraintSet.BOTTOM,
            R.id.payment_image_outer_area_center,
            ConstraintSet.TOP,
            0
        )
        constraintSet.connect(
            R.id.payment_present_card_reader_image,
            ConstraintSet.TOP,
            R.id.payment_image_outer_area_above_top,
            ConstraintSet.BOTTOM,
            0
        )

        constraintSet.applyTo(paymentRoot)

        // Callbacks are removed before each stop, so nothing registered on these drawables is left
        // to react to the stop.
        backgroundAnimation?.clearAnimationCallbacks()
        backgroundAnimation?.stop()
        frontAnimation?.clearAnimationCallbacks()
        frontAnimation?.stop()

        val transition = TransitionSet()

        val boundsTransition = ChangeBounds()
        transition.addTransition(boundsTransition)
        transition.duration =
            resources.getInteger(R.integer.payment_enter_animation_duration).toLong()
        transition.addTarget(readerImage)

        transition.addListener(object : TransitionListenerAdapter() {
            override fun onTransitionEnd(transition: Transition) {
                if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    return
                }
                // Replaces the field, so later stopAnimations calls stop this chip-card drawable
                // and not the earlier pulse.
                backgroundAnimation =
                    AnimatedVectorDrawableCompat.create(
                        requireContext(),
                        animation

                    )
                backgroundAnimationView.setImageDrawable(backgroundAnimation)
                backgroundAnimation?.apply {
                    registerAnimationCallback(
                        AnimatableRestarter(
                            backgroundAnimationView,
                            this
                        )
                    )
                    start()
                }
            }

        })

        TransitionManager.beginDelayedTransition(paymentRoot, transition)
    }

    /**
     * Full reset, used on view destruction, detach and at the end of the card-presented fade. It
     * clears callbacks before stopping, stops the spinner, empties both animation views and drops
     * any deferred work.
     */
    private fun stopAnimations() {
        frontAnimation?.clearAnimationCallbacks()
        backgroundAnimation?.clearAnimationCallbacks()
        frontAnimation?.stop()
        backgroundAnimation?.stop()
        progressDrawable?.stop()
        backgroundAnimationView.setImageDrawable(null)
        frontAnimationView.setImageDrawable(null)
        scheduledCardAnimation = null
    }

    override fun onCardPresented(state: PaymentViewModel.State.CardPresented) {
        // A presented card ends app selection, so the overlay and dialog are hidden.
        appListOverlay.visibility = View.GONE
        appListDialog.visibility = View.GONE

        readerImage.setImageResource(
            state.cardReaderInfo.model.toReaderResources(state.cardReaderInfo.color).image
        )
        readerPreviousBackground.visibility = View.VISIBLE
        viewAmount.setOttoAmount(formatCurrencyAsOttoAmount(state.info.currency, state.info.amount))
        setInstallments(state.info)
        setCardRequestMessage(state.cardReaderInfo, state.info)
        groupdConaclessProviders.visibility = View.INVISIBLE

        // While the enter transition is postponed, the background circle is cleared and the
        // battery and progress work is deferred to the transition's end. Otherwise the
        // previous-background view gets the present or additional-check circle and the progress
        // starts at once.
        if (isAnimationScheduled) {
            readerBackground.setImageDrawable(null)
            scheduledCardAnimation = {
                showBatteryIconIfNeeded(state.cardReaderInfo)
                showCardReadingProgress()
            }
            // Releases the postponed transition so the deferred work runs at its end instead of
            // waiting out the one-second cap.
            startPostponedEnterTransition()
        } else {
            scheduledCardAnimation = null
            val resId = if (state.info.cardEntryStatus == CardEntryStatus.ScaChallenge) {
                R.drawable.payment_circle_additional_check_card
            } else {
                R.drawable.payment_circle_present_card
            }
            readerPreviousBackground.setImageDrawable(
                VectorDrawableCompat.create(
                    resources,
                    resId, null
                )
            )
            showCardReadingProgress()
            showBatteryIconIfNeeded(state.cardReaderInfo)
        }
    }

    /**
     * The listener is registered before the flag is set, and it clears the flag before running
     * deferred work, so callbacks arriving later animate directly.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (enterTransition as? Transition)?.addListener(object : TransitionListenerAdapter() {
            override fun onTransitionEnd(transition: Transition) {
                isAnimationScheduled = false
                scheduledCardAnimation?.invoke()
            }
        })
        isAnimationScheduled = true
        // At most one second; if no state arrives, the transition starts anyway and the listener
        // runs with nothing scheduled.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.payment_fragment_present_card, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops animations after the base class has handled view destruction.
        stopAnimations()
    }

    override fun onDetaching() {
        super.onDetaching()
        stopAnimations()
    }

    /**
     * Shows the app-selection dialog over the reader. The spinner is stopped and the front view
     * emptied, while the amount, installments and prompt are refreshed from the state.
     */
    override fun onPaymentAppsList(state: PaymentViewModel.State.PaymentAppsList) {
        readerImage.setImageResource(
            state.cardReaderInfo.model.toReaderResources(state.cardReaderInfo.color).image
        )
        readerPreviousBackground.visibility = View.VISIBLE
        frontAnimationView.setImageDrawable(null)
        progressDrawable?.stop()
        viewAmount.setOttoAmount(formatCurrencyAsOttoAmount(state.info.currency, state.info.amount))
        setInstallments(state.info)
        setCardRequestMessage(state.cardReaderInfo, state.info)
        appListOverlay.visibility = View.VISIBLE
        appListDialog.visibility = View.VISIBLE
        // Assigns and notifies directly, which has the same effect as update.
        appListAdapter.apps = state.apps
        appListAdapter.notifyDataSetChanged()
    }

    override fun onPresentCard(state: PaymentViewModel.State.PresentCard) {
        readerDeprecationBanner.visibility = View.GONE
        appListOverlay.visibility = View.GONE
        appListDialog.visibility = View.GONE

        readerImage.setImageResource(
            state.cardReaderInfo.model.toReaderResources(state.cardReaderInfo.color).image
        )
        readerPreviousBackground.visibility = View.VISIBLE
        viewAmount.setOttoAmount(formatCurrencyAsOttoAmount(state.info.currency, state.info.amount))
        setInstallments(state.info)
        setCardRequestMessage(state.cardReaderInfo, state.info)
        // The contactless animation applies only when the reader has contactless and the status is
        // neither an SCA challenge nor PresentChip. For example, a contactless reader at
        // PresentChip gives false, so the provider logos are hidden and the chip-card animation is
        // used.
        val isContactlessInserted = state.cardReaderInfo.capabilities.hasContactless &&
                state.info.cardEntryStatus != CardEntryStatus.ScaChallenge &&
                state.info.cardEntryStatus != CardEntryStatus.PresentChip


        // INVISIBLE keeps the provider group's space in layout, so the other views do not shift.
        groupdConaclessProviders.visibility =
            if (!isContactlessInserted) View.INVISIBLE else View.VISIBLE
        val resId = if (state.info.cardEntryStatus == CardEntryStatus.ScaChallenge) {
            R.drawable.payment_circle_additional_check_card
        } else {
            R.drawable.payment_circle_present_card
        }

        readerBackground.setImageDrawable(
            VectorDrawableCompat.create(
                resources,
                resId, null
            )
        )

        // Stops any spinner left from an earlier card-presented state.
        progressDrawable?.stop()
        // Deferred work picks contactless or chip-card animation. When nothing is deferred, only
        // the non-contactless case starts the chip-card animation here.
        if (isAnimationScheduled) {
            scheduledCardAnimation = {
                showBatteryIconIfNeeded(state.cardReaderInfo)
                if (isContactlessInserted) {
                    showContactlessAnimation(state.cardReaderInfo)
                } else {
                    showInsertCardAnimation(state.cardReaderInfo)
                }
            }
            startPostponedEnterTransition()
        } else if (!isContactlessInserted) {
            showBatteryIconIfNeeded(state.cardReaderInfo)
            showInsertCardAnimation(state.cardReaderInfo)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val accessibilityManager = getAccessibilityManager(requireContext())
        // Announces the screen title to accessibility services when the view is created.
        announceText(accessibilityManager, getString(R.string.payment_flow_screen_title))

        paymentRoot = view.findViewById(R.id.payment_present_card_root_view)
        readerImage = view.findViewById(R.id.payment_present_card_reader_image)
        viewAmount = view.findViewById<OttoTotalAmountComponent>(R.id.payment_amount)
        frontAnimationView = view.findViewById(R.id.payment_front_animation)
        backgroundAnimationView = view.findViewById(R.id.payment_background_animation)
        installmentsOptionView = view.findViewById<TextView>(R.id.payment_installment_option)
        cardPresentType = view.findViewById<TextView>(R.id.payment_card_present_type_status)
        groupdConaclessProviders =
            view.findViewById(R.id.payment_group_contacless_payment_providers)
        batteryIcon = view.findViewById<ImageView>(R.id.payment_reader_battery_status)
        accessibilityGroup = view.findViewById<View>(R.id.accessibility_group)
        readerBackground = view.findViewById(R.id.payment_present_card_background)
        readerPreviousBackground = view.findViewById(R.id.payment_reader_previous_background)
        // The deprecation banner starts hidden, and a click on it opens the translated URL.
        readerDeprecationBanner = view.findViewById<View>(R.id.deprecationBanner).apply {
            visibility = View.GONE
            setOnClickListener { onReaderDeprecationBannerClick() }
        }
        footerContentDescriptionView = view.findViewById(R.id.payment_footer_content_description_view)

        // Circle shown behind the reader, picked from the previous screen's background code
        val resId = when (previousReaderBackground()) {
            // Code 4, which is this screen's own, and any unmatched code fall to the reconnecting
            // circle through else.
            1 -> R.drawable.payment_circle_reconnecting
            2 -> R.drawable.payment_circle_power_on
            3 -> R.drawable.payment_circle_tipping
            5 -> R.drawable.payment_circle_processing
            else -> R.drawable.payment_circle_reconnecting
        }

        readerPreviousBackground.setImageDrawable(
            VectorDrawableCompat.create(
                resources,
                resId, null
            )
        )

        val backButton = view.findViewById<View>(R.id.back_button)
        backButton.setOnClickListener { viewIntent(PaymentViewModel.ViewIntent.Cancel) }

        appListDialog = view.findViewById<View>(R.id.apps_list_dialog)
        appListOverlay = view.findViewById<View>(R.id.apps_list_dialog_overlay)
        // The adapter inflates rows with this fragment's inflater; onPaymentAppsList fills it
        // later.
        appListAdapter = AppTypesAdapter(layoutInflater)
        val cardTypesList = view.findViewById<RecyclerView>(R.id.card_types_list)
        // Vertical and not reversed, so apps appear top to bottom in list order.
        val layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        cardTypesList.layoutManager = layoutManager
        cardTypesList.adapter = appListAdapter
    }

    /**
     * The companion is also a function with no arguments returning a new fragment, for use
     * wherever a () -> PresentCardFragment is expected.
     */
    companion object Factory : () -> PresentCardFragment {
        override fun invoke(): PresentCardFragment = PresentCardFragment()
    }

    // Background code of this screen
    override fun currentReaderBackground(): Int = 4
}

/**
 * The logger is created lazily on first use, under the tag PresentCardFragment.
 */
private val presentCardFragmentDelegate =
    lazy { Log.get("PresentCardFragment") }

/**
 * An extension property on Log's companion, so this file logs through Log.presentCardFragment.
 */
private val Log.Companion.presentCardFragment
    get() = presentCardFragmentDelegate.value
