/*
 * Builds a reusable modal on a dialog fragment that shows as a centred dialog or, on screens that
 * are not large, as a draggable bottom sheet holding subclass content, a toolbar and a two-button
 * footer. onViewCreated looks up the layout's views, gives the content a fixed size on large
 * screens, and attaches a BottomSheetBehavior that starts hidden and locked. When the dialog is
 * shown, initModal moves the sheet to expanded or half-expanded and applies the lock setting. On
 * small-screen bottom sheets, dismiss(), dismissAllowingStateLoss() and the toolbar, footer and
 * back-key paths first set the sheet to hidden, and the internal callback finishes the fragment
 * dismissal once that state is reported. View-dependent setters have no effect before
 * onViewCreated, because every view field is null until then.
 */
package com.zalsavel.ui.components.modal

import android.animation.AnimatorInflater
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.annotation.DimenRes
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetBehavior.BottomSheetCallback
import com.zalsavel.ui.AutoSizeDialogFragment
import com.zalsavel.ui.extentions.setVisibilityVisibleOrGone
import com.torlatro.sdk.R

abstract class OttoModalComponent : AutoSizeDialogFragment() {
    private var mcContainer: RelativeLayout? = null
    private var mcToolbar: Toolbar? = null
    private var mcToolbarContainer: AppBarLayout? = null
    private var mcBottomSheetBehaviorIndicator: View? = null
    private var mcFooterContainer: View? = null
    private var mcFooterPrimaryButton: Button? = null
    private var mcFooterSecondaryButton: Button? = null
    private var viewGroup: View? = null
    private var contentViewGroup: CoordinatorLayout? = null

    /**
     * Callers' callbacks are kept here rather than on the behavior, so they can be registered
     * before the behavior exists; delegateBottomSheetBehaviourCallback forwards each sheet event
     * to them in insertion order.
     */
    private var bottomSheetBehaviorCallBacks: MutableList<BottomSheetCallback> =
        mutableListOf()

    /**
     * Registered on the behavior in initBottomSheetBehavior, next to the internal hide-to-dismiss
     * callback.
     */
    private val delegateBottomSheetBehaviourCallback: BottomSheetCallback =
        object : BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                for (bottomSheetCallback in bottomSheetBehaviorCallBacks)
                    bottomSheetCallback.onSlide(bottomSheet, slideOffset)
            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                for (bottomSheetCallback in bottomSheetBehaviorCallBacks)
                    bottomSheetCallback.onStateChanged(bottomSheet, newState)
            }
        }

    /**
     * Null until onViewCreated runs, and stays null if the layout has no mc_container view.
     */
    var bottomSheetBehavior: BottomSheetBehavior<View>? = null
        private set
    /**
     * Ends an animated dismissal: once the sheet reports STATE_HIDDEN while the fragment is still
     * added, the fragment itself is dismissed. Replacing it through setBottomSheetBehaviorCallback
     * removes this step.
     */
    private var bottomSheetBehaviorCallback: BottomSheetCallback = object : BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN && isAdded)
                dismissAfterAnimation()
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {}
    }

    /**
     * Chooses the presentation: only MODAL_BOTTOM_SHEET gets the sheet animation, half-expanded
     * start, drag lock handling and hide-before-dismiss; MODAL_DIALOG always opens fully expanded.
     */
    abstract fun getModalType(): ModalTypes


    /**
     * Picks which super dismissal dismissAfterAnimation runs. It is set by the latest dismiss or
     * dismissAllowingStateLoss call, and forced to true by onDestroyView.
     */
    private var waitingForDismissAllowingStateLoss = false

    /**
     * Remembered so initModal can apply the chosen lock and indicator state once the dialog is
     * shown, even if set before that.
     */
    private var enableBottomSheetBehavior = true


    fun setFooterSecondaryActionBtn(
        secondaryText: String? = null,
        onClickListener: View.OnClickListener? = null
    ) = setFooterSecondaryActionBtn(secondaryText, null, onClickListener)

    /**
     * Set footer secondary action button
     *
     * @param secondaryText (optional) string text
     * @param onClickListener (optional) called when click action trigger
     */
    fun setFooterSecondaryActionBtn(
        secondaryText: String? = null,
        contentDescription: String? = null,
        onClickListener: View.OnClickListener? = null
    ) {
        mcFooterSecondaryButton?.text = secondaryText
        val isSecondaryBtnEnabled = !secondaryText.isNullOrEmpty()
        mcFooterSecondaryButton?.contentDescription = contentDescription
        mcFooterSecondaryButton?.setVisibilityVisibleOrGone(isSecondaryBtnEnabled)

        // Taps outside the sheet dismiss the modal only while no secondary button is shown;
        // showing a button turns that off again.
        enableCancelableFromTouchOutside(isSecondaryBtnEnabled)

        // A null listener keeps the current one, which by default is the dismissDialog listener
        // set in onViewCreated.
        if (onClickListener != null) mcFooterSecondaryButton?.setOnClickListener(onClickListener)
    }

    fun setFooterSecondaryActionBtn(
        @StringRes secondaryTextIdRes: Int? = null,
        onClickListener: View.OnClickListener? = null
    ) = setFooterSecondaryActionBtn(secondaryTextIdRes, null, onClickListener)

    /**
     * Resource ids are resolved with getString, so this overload needs the fragment to be attached
     * to a context.
     */
    fun setFooterSecondaryActionBtn(
        @StringRes secondaryTextIdRes: Int? = null,
        @StringRes contentDescriptionIdRes: Int? = null,
        onClickListener: View.OnClickListener? = null
    ) = setFooterSecondaryActionBtn(
        secondaryTextIdRes?.let { getString(it) },
        contentDescriptionIdRes?.let { getString(it) },
        onClickListener
    )

    fun setFooterPrimaryActionBtn(
        primaryText: String? = null,
        onClickListener: View.OnClickListener? = null
    ) = setFooterPrimaryActionBtn(primaryText, null, onClickListener)

    fun setFooterPrimaryActionBtn(
        primaryText: String? = null,
        contentDescription: String? = null,
        onClickListener: View.OnClickListener? = null
    ) {
        mcFooterPrimaryButton?.text = primaryText
        mcFooterPrimaryButton?.contentDescription = contentDescription
        // An empty or null text hides the button with GONE, so it takes no footer space.
        mcFooterPrimaryButton?.setVisibilityVisibleOrGone(!primaryText.isNullOrEmpty())
        if (onClickListener != null) mcFooterPrimaryButton?.setOnClickListener(onClickListener)
    }

    fun setFooterPrimaryActionBtn(
        @StringRes primaryTextIdRes: Int? = null,
        onClickListener: View.OnClickListener? = null
    ) = setFooterPrimaryActionBtn(primaryTextIdRes, null, onClickListener)

    fun setFooterPrimaryActionBtn(
        @StringRes primaryTextIdRes: Int? = null,
        @StringRes contentDescriptionIdRes: Int? = null,
        onClickListener: View.OnClickListener? = null
    ) = setFooterPrimaryActionBtn(
        primaryTextIdRes?.let { getString(it) },
        contentDescriptionIdRes?.let { getString(it) },
        onClickListener
    )

    @IdRes
    fun getContentContainerLayoutId(): Int = R.id.mc_content_container

    fun getFooterContainer(): View? = mcFooterContainer

    fun getFooterPrimaryActionBtn(): Button? = mcFooterPrimaryButton

    fun getFooterSecondaryActionBtn(): Button? = mcFooterSecondaryButton

    fun getBottomSheetBehaviorCallback(): BottomSheetCallback = bottomSheetBehaviorCallback

    /**
     * Searches the inflated modal layout, so it returns null before onViewCreated.
     */
    fun getContentContainerLayout(): View? {
        return viewGroup?.findViewById<View>(getContentContainerLayoutId())
    }

    /**
     * Set custom merge layout
     *
     * @param view(property) custom layout
     */
    fun setMergeContentLayout(view: View) {
        // Appends to the content FrameLayout, so repeated calls stack views rather than replace
        // them.
        viewGroup?.findViewById<FrameLayout>(getContentContainerLayoutId())?.addView(view)
    }

    /**
     * Set custom merge layout
     *
     * @param layoutXml(property) custom layout
     */
    fun setMergeContentLayout(@LayoutRes layoutXml: Int) {
        // attachToRoot is true, so the inflated layout is added straight into the content
        // container.
        requireActivity().layoutInflater.inflate(
            layoutXml,
            viewGroup?.findViewById<FrameLayout>(getContentContainerLayoutId())
            , true
        )
    }


    override fun getMergeLayoutRes(): Int = R.layout.component_modal

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Only the window animation depends on the modal type; the transparent status bar is
        // applied to every modal.
        dialog?.window?.let { window ->
            // Animation
            if (getModalType() == ModalTypes.MODAL_BOTTOM_SHEET)
                dialog?.window?.attributes?.windowAnimations =
                    R.style.DialogComponent_Otto_Fade_Animation

            // Draw system bar backgrounds with a transparent status bar
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ResourcesCompat.getColor(
                resources, android.R.color.transparent, null
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val layout = super.onCreateView(inflater, container, savedInstanceState)
        // The sheet is positioned when the dialog is actually shown, after onViewCreated has
        // created the behavior in its hidden starting state.
        dialog?.setOnShowListener {
            initModal()
        }

        // Only ACTION_UP is consumed, and only for cancelable modals: one child back-stack entry
        // is popped per press before the modal itself dismisses. Otherwise false is returned and
        // the dialog's default key handling runs.
        dialog?.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP
                && isCancelable
            ) {
                clearBackStackBeforeDismiss()
                true
            } else false
        }

        return layout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewGroup = view
        contentViewGroup = view.findViewById(R.id.contentViewGroup)
        mcContainer = view.findViewById(R.id.mc_container)
        mcToolbar = view.findViewById(R.id.mc_toolbar)
        mcToolbarContainer = view.findViewById(R.id.mc_toolbar_container)
        mcBottomSheetBehaviorIndicator = view.findViewById(R.id.mc_bottom_sheet_behavior_indicator)
        mcFooterContainer = view.findViewById(R.id.mc_footer_container)
        mcFooterPrimaryButton = view.findViewById(R.id.mc_footer_primary_btn)
        mcFooterSecondaryButton = view.findViewById(R.id.mc_footer_secondary_btn)


        // Large screens use a fixed-size box from dimension resources; setModalWidth and
        // setModalHeight can change it later.
        if (isLargeScreen()) {
            contentViewGroup?.layoutParams?.width =
                resources.getDimensionPixelSize(R.dimen.modal_auto_size_width)
            contentViewGroup?.layoutParams?.height =
                resources.getDimensionPixelSize(R.dimen.modal_auto_size_height)
        }

        mcToolbar?.setNavigationOnClickListener { clearBackStackBeforeDismiss() }
        // Default secondary action; a listener passed to setFooterSecondaryActionBtn replaces it.
        mcFooterSecondaryButton?.setOnClickListener { dismissDialog() }

        // Must run after mcContainer is found, as the behavior is taken from that view.
        initBottomSheetBehavior()
    }

    /**
     * The two sentinel dimension ids stand for MATCH_PARENT and WRAP_CONTENT, which cannot be
     * stored as pixel sizes. Any other id becomes a pixel offset, which truncates, so 10.6 px
     * gives 10.
     */
    private fun getModalDimensionSize(@DimenRes modalDimenRes: Int) =
        when (modalDimenRes) {
            R.dimen.match_parent -> ViewGroup.LayoutParams.MATCH_PARENT
            R.dimen.wrap_content -> ViewGroup.LayoutParams.WRAP_CONTENT
            else -> resources.getDimensionPixelOffset(modalDimenRes)
        }


    /**
     * Set height modal
     *
     * __Only working in large screen__
     *
     * @param modalHeightDimenRes(property)  height dimension dp
     *
     *
     * See also [setModalWidth] [setModalHalfExpandedRatio]
     */
    fun setModalHeight(@DimenRes modalHeightDimenRes: Int) {
        if (isLargeScreen()) {
            contentViewGroup?.layoutParams?.height =
                getModalDimensionSize(modalDimenRes = modalHeightDimenRes)
            // The layout params are changed in place, which does not trigger a new layout pass by
            // itself.
            contentViewGroup?.requestLayout()
        }
    }

    /**
     * Set width modal
     *
     * __Only working in large screen__
     *
     * @param modalWidthDimenRes(property)  width dimension dp
     *
     *
     * See also [setModalHeight] [setModalHalfExpandedRatio]
     */
    fun setModalWidth(@DimenRes modalWidthDimenRes: Int) {
        if (isLargeScreen()) {
            contentViewGroup?.layoutParams?.width =
                getModalDimensionSize(modalDimenRes = modalWidthDimenRes)
            contentViewGroup?.requestLayout()
        }
    }

    /**
     * Set ratio Modal in bottom Sheet
     *
     * __Only working in bottom sheet modal__
     *
     * @param ratio(property)  Ratio [0.0 -> 0.7]
     *
     *
     * See also [setModalHeight] [setModalWidth]
     */
    fun setModalHalfExpandedRatio(ratio: Float) {
        if (ratio <= 0f) return
        bottomSheetBehavior?.setHalfExpandedRatio(
            when {
                // Only the upper bound is clamped: 0.9 becomes 0.7, while values at or below 0
                // are ignored and keep the current ratio.
                ratio >= MAX_HALF_EXPANDED_RATIO -> MAX_HALF_EXPANDED_RATIO.toFloat()
                else -> ratio
            }
        )
    }

    /**
     *  Set controller bottom sheets Behavior
     *  *Only in bottom sheet modal*
     *
     *
     * @param enableBottomSheetBehavior(property)  true => shows indicator and drag
     * to close the modal
     */
    fun enableBottomSheetBehavior(enableBottomSheetBehavior: Boolean) {
        this.enableBottomSheetBehavior = enableBottomSheetBehavior
        // The drag indicator shows only when dragging is enabled on a small screen. For example,
        // true on a phone shows it and unlocks the sheet, while a large screen always hides it and
        // keeps the sheet locked.
        mcBottomSheetBehaviorIndicator?.setVisibilityVisibleOrGone(
            enableBottomSheetBehavior && !isLargeScreen()
        )
        // If not toolbar -> show 0dp elevation
        if (mcToolbar == null || mcToolbar?.isVisible == false) mcToolbarContainer?.stateListAnimator =
            AnimatorInflater.loadStateListAnimator(
                requireContext(), R.animator.appbar_state_unelevated_animator
            )

        // Lock bottom sheet
        lockBottomSheet(!enableBottomSheetBehavior || isLargeScreen())
    }

    /**
     * Get bottom sheet behavior indicator
     */
    fun getBottomSheetBehaviorIndicator(): View? = mcBottomSheetBehaviorIndicator

    /**
     * Resize dialog follow content's height
     */
    fun adjustModalHeight(view: View, viewContent: View) {
        // On large screens nothing happens, and the sheet keeps the expanded state that initModal
        // set.
        if (!isLargeScreen()) {
            val viewTreeObserver = view.viewTreeObserver
            if (viewTreeObserver.isAlive)
                // Runs on the first global layout pass only, so a later pass (a content change, or
                // one after the user dragged the sheet) leaves the sheet where it is. Example:
                // toolbar 100 px plus content 500 px in a 1200 px container gives 0.5, so the sheet
                // half-expands to fit. 1000 px of content gives 0.92 and the sheet fully expands. A
                // zero container height also ends in STATE_EXPANDED, because the ratio is infinite
                // or NaN.
                viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        val toolbarHeight: Int = view.findViewById<AppBarLayout>(
                            R.id.mc_toolbar_container
                        ).measuredHeight
                        val contentHeight: Int = viewContent.measuredHeight
                        val currentHeight = toolbarHeight + contentHeight
                        val containerHeight = view.measuredHeight
                        val ratio = currentHeight / containerHeight.toFloat()
                        if (ratio <= MAX_HALF_EXPANDED_RATIO) {
                            setModalHalfExpandedRatio(ratio)
                            bottomSheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
                            // Trick to show the dialog with exact content height
                            bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HALF_EXPANDED
                        } else bottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
                    }
                })
        }
    }

    override fun dismiss() {
        // When the animated path is taken, the real dismissal waits for the hidden-state callback.
        // Otherwise the fragment is dismissed at once.
        if (!tryDismissWithAnimation(false)) super.dismiss()
    }

    override fun dismissAllowingStateLoss() {
        if (!tryDismissWithAnimation(true)) super.dismissAllowingStateLoss()
    }

    fun addBottomSheetBehaviorCallback(callback: BottomSheetCallback) {
        // Duplicate registrations are ignored, so each callback gets an event once.
        if (!bottomSheetBehaviorCallBacks.contains(callback))
            bottomSheetBehaviorCallBacks.add(callback)
    }

    fun removeBottomSheetBehaviorCallback(callback: BottomSheetCallback) {
        if (bottomSheetBehaviorCallBacks.contains(callback))
            bottomSheetBehaviorCallBacks.remove(callback)
    }

    override fun onDestroyView() {
        // Once the view is gone, a hide-driven dismissal that finishes later uses
        // dismissAllowingStateLoss.
        waitingForDismissAllowingStateLoss = true
        super.onDestroyView()
    }

    fun getToolbarLayout(): AppBarLayout? = mcToolbarContainer
    fun getToolbar(): Toolbar? = mcToolbar

    /**
     * Example: with two child back-stack entries, the first two calls each pop one entry and the
     * third dismisses the modal.
     */
    private fun clearBackStackBeforeDismiss() = if (childFragmentManager.backStackEntryCount > 0)
        childFragmentManager.popBackStack()
    else dismissDialog()

    private fun dismissAfterAnimation() {
        // Ends by calling the superclass dismissals directly, so the overridden dismiss methods,
        // which would hide the sheet again, are not re-entered.
        for (bottomSheetCallback in bottomSheetBehaviorCallBacks)
            bottomSheetBehavior?.removeBottomSheetCallback(bottomSheetCallback)
        if (waitingForDismissAllowingStateLoss) super.dismissAllowingStateLoss()
        else super.dismiss()
    }

    /**
     * Small-screen bottom sheets slide out first; every other modal uses the dialog's own back
     * handling.
     */
    private fun dismissDialog() =
        if (!isLargeScreen() && getModalType() == ModalTypes.MODAL_BOTTOM_SHEET)
            dismissWithAnimation(bottomSheetBehavior)
        else dialog?.onBackPressed()


    private fun dismissWithAnimation(behavior: BottomSheetBehavior<*>?) {
        // A sheet that is already hidden would report no further state change, so the dismissal is
        // finished directly.
        if (behavior?.state == BottomSheetBehavior.STATE_HIDDEN) dismissAfterAnimation()
        else behavior?.state = BottomSheetBehavior.STATE_HIDDEN
    }

    /**
     * Before onViewCreated only the field changes, and initBottomSheetBehavior registers the new
     * callback later. Once replaced, reaching STATE_HIDDEN no longer dismisses the fragment on its
     * own.
     */
    fun setBottomSheetBehaviorCallback(callback: BottomSheetCallback) {
        bottomSheetBehavior?.removeBottomSheetCallback(bottomSheetBehaviorCallback)
        bottomSheetBehavior?.addBottomSheetCallback(callback)
        bottomSheetBehaviorCallback = callback
    }

    private fun enableCancelableFromTouchOutside(isFooterSecondaryBtnEnabled: Boolean) {
        // isCancelable is read at call time, so later changes to it do not update this listener
        // until the secondary button is set again.
        if (!isFooterSecondaryBtnEnabled && getModalType() == ModalTypes.MODAL_BOTTOM_SHEET && !isLargeScreen() && isCancelable) {
            contentViewGroup?.setOnClickListener { dismiss() }
            // Makes the sheet clickable, so taps on it are consumed rather than reaching
            // contentViewGroup's dismissing listener.
            mcContainer?.setOnClickListener { /* Consume clicks on the sheet itself */ }
        } else {
            contentViewGroup?.setOnClickListener(null)
        }
    }

    /**
     * The behavior is expected to be a LockableBottomSheetBehavior declared on mc_container in the
     * modal layout.
     */
    private fun lockBottomSheet(isLocked: Boolean) {
        (bottomSheetBehavior as LockableBottomSheetBehavior<View>).setLocked(isLocked)
    }

    /**
     * Records the state-loss choice even when it returns false, in which case the caller dismisses
     * immediately.
     */
    private fun tryDismissWithAnimation(allowingStateLoss: Boolean): Boolean {
        waitingForDismissAllowingStateLoss = allowingStateLoss
        return if (bottomSheetBehavior != null && !isLargeScreen() && getModalType() == ModalTypes.MODAL_BOTTOM_SHEET) {
            dismissWithAnimation(bottomSheetBehavior)
            true
        } else {
            false
        }
    }


    private fun initBottomSheetBehavior() {
        // BottomSheetBehavior.from needs mc_container to be a CoordinatorLayout child with a
        // bottom sheet behavior, and throws otherwise.
        bottomSheetBehavior =
            if (mcContainer != null) BottomSheetBehavior.from(mcContainer as RelativeLayout)
            else null

        // Locked bottom sheet
        lockBottomSheet(true)
        // Skip Collapsed mode
        bottomSheetBehavior?.skipCollapsed = true
        bottomSheetBehavior?.isFitToContents = true
        bottomSheetBehavior?.halfExpandedRatio = DEFAULT_HALF_EXPANDED_RATIO
        // Hideable is needed both for the hidden starting state and for the hide-then-dismiss
        // exit.
        bottomSheetBehavior?.isHideable = true
        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
        bottomSheetBehavior?.addBottomSheetCallback(bottomSheetBehaviorCallback)
        bottomSheetBehavior?.addBottomSheetCallback(delegateBottomSheetBehaviourCallback)
    }

    /**
     * (1) Pre set modals dimensions
     * (2) Init bottom sheets lock state
     */
    private fun initModal() {
        // Large screens and MODAL_DIALOG open fully expanded and keep the lock set in
        // initBottomSheetBehavior. Small-screen bottom sheets open half expanded with the ratio
        // (0.5 by default) and then apply the saved lock setting.
        if (isLargeScreen() || getModalType() == ModalTypes.MODAL_DIALOG)
            bottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
        else {
            // Half expand
            bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HALF_EXPANDED
            // Init bottom sheet lock state
            enableBottomSheetBehavior(enableBottomSheetBehavior)
        }
    }

    companion object {
        /**
         * Upper bound used both when clamping set ratios and when adjustModalHeight chooses
         * half-expanded over expanded.
         */
        private const val MAX_HALF_EXPANDED_RATIO = 0.7
        private const val DEFAULT_HALF_EXPANDED_RATIO = 0.5f
    }

}
