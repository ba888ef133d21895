/*
 * Shows a list of items as a paged dialog: on smaller screens it slides in as a bottom sheet, and
 * on large screens it is a fixed-size modal with a toolbar. onViewCreated looks up the views and
 * sets up a hidden bottom sheet, and onStart expands it. Setting whatsNewTitle or whatsNewItems
 * rebuilds the pager adapter and page indicator. While the sheet slides, one main callback scales
 * and fades a screen snapshot behind the pager, lifts the indicator and passes every event on to
 * callbacks that subclasses have recorded. Back key, toolbar navigation and the adapter's close
 * button all report the current item to an abstract hook and pop one child back stack entry if
 * there is one; otherwise they hide the sheet, and reaching STATE_HIDDEN performs the real
 * dismissal.
 */
package com.zalsavel.ui.components.whatsnew

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.res.ResourcesCompat
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.zalsavel.ui.AutoSizeDialogFragment
import com.zalsavel.ui.components.modal.LockableBottomSheetBehavior
import com.zalsavel.ui.components.pagerindicator.OttoPagerIndicator
import com.zalsavel.ui.extentions.getBitmapFromView
import com.zalsavel.ui.extentions.setVisibilityVisibleOrGone
import com.zalsavel.ui.transitions.ZoomOutPageTransformer
import com.torlatro.sdk.R

abstract class OttoWhatsNew : AutoSizeDialogFragment(),
    OttoWhatsNewPagerAdapter.OttoWhatsNewPagerAdapterListener {

    /**
     * View references below are filled in onViewCreated and set back to null in onDestroyView, so
     * they are non-null only while the view exists.
     */
    private var contentViewGroup: CoordinatorLayout? = null
    private var coordinatorLayout: CoordinatorLayout? = null
    private var appbarLayout: AppBarLayout? = null
    private var toolbar: Toolbar? = null
    private var backgroundImageView: ImageView? = null
    private var pagerBackgroundView: View? = null
    private var container: ViewGroup? = null
    /**
     * Holds the behavior of the whats_new_container view. Many methods check it for null to detect
     * calls made before onViewCreated or after onDestroyView.
     */
    private var bottomSheetBehavior: BottomSheetBehavior<View>? = null

    var viewPager: ViewPager? = null
        private set
    var pagerIndicator: OttoPagerIndicator? = null
        private set

    var viewPagerAdapter: OttoWhatsNewPagerAdapter? = null
        private set

    /**
     * Rebuilds the pager on every assignment, so it must be set while the view exists once items
     * are present.
     */
    var whatsNewTitle: String? = null
        set(value) {
            field = value
            initViewPager()
        }

    /**
     * A null or empty list leaves the pager untouched. A non-empty list needs an attached context
     * and a created view, or requireContext or checkNotNull(viewPager) throws.
     */
    var whatsNewItems: List<OttoWhatsNewItem>? = null
        set(value) {
            field = value
            initViewPager()
        }

    /**
     * Callbacks recorded by subclasses; bottomSheetBehaviorCallback passes each sheet event on to
     * them in insertion order.
     */
    private val bottomSheetBehaviorCallBacks: MutableList<BottomSheetBehavior.BottomSheetCallback> =
        mutableListOf()

    var pagerSheetBehaviorIndicatorContentDescription: String? = null
    var pagerCloseBtnContentDescription: String? = null

    /**
     * Chooses which superclass dismissal dismissAfterAnimation calls once the sheet is hidden.
     */
    private var waitingForDismissAllowingStateLoss = false

    private val pagerIndicatorColorChangeListener: ViewPager.OnPageChangeListener =
        object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // Reports the newly shown item to the subclass, then recolours the selected dot using
            // the style that OttoWhatsNewStyles gives for this position.
            override fun onPageSelected(position: Int) {
                this@OttoWhatsNew.getCurrentItem()?.also { onItemDisplayed(it) }

                val selectedDotColor = getPagerIndicatorSelectedDotColor(position)

                checkNotNull(pagerIndicator) {
                    "attempted to update onPageSelected before onViewCreated or after onDestroyView"
                }.resetSelectedDotColor(position, selectedDotColor)
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        }

    private var bottomSheetBehaviorCallback: BottomSheetBehavior.BottomSheetCallback =
        object : BottomSheetBehavior.BottomSheetCallback() {
            // slideOffset 1 (expanded) gives offset 0, scale 0.93, image alpha 0, pager background
            // alpha 0.07 and no indicator shift. slideOffset 0 gives offset 1, scale 1, alpha 1,
            // background alpha 0 and an indicator lifted by 1.5 times its height.
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                val offset = 1f - slideOffset
                val scale = getAdjustScale(offset)
                val alpha = getAdjustAlpha(offset)

                val imageView = checkNotNull(backgroundImageView)
                imageView.run {
                    scaleX = scale
                    scaleY = scale
                    this.alpha = alpha
                }

                checkNotNull(pagerBackgroundView).run {
                    this.alpha = 1f - scale
                }

                checkNotNull(pagerIndicator).run {
                    translationY = (-height) * alpha * PARALLAX_RATIO
                }

                for (callBack in bottomSheetBehaviorCallBacks) {
                    callBack.onSlide(bottomSheet, slideOffset)
                }

                // A fresh screen snapshot is taken only when the sheet reaches full expansion.
                if (slideOffset == 1f) initBackgroundImageView(imageView)
            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                for (callBack in bottomSheetBehaviorCallBacks) {
                    callBack.onStateChanged(bottomSheet, newState)
                }
                // isAdded keeps a hide event from dismissing a fragment that is no longer
                // attached.
                if (newState == BottomSheetBehavior.STATE_HIDDEN && isAdded) {
                    dismissAfterAnimation()
                }
            }
        }

    abstract fun onCloseClicked(item: OttoWhatsNewItem)

    abstract fun onItemDisplayed(item: OttoWhatsNewItem)

    abstract fun onBackKeyClicked(item: OttoWhatsNewItem)

    override fun getMergeLayoutRes(): Int = R.layout.component_whats_new

    /**
     * Runs once the sheet is hidden and finishes the dismissal through the superclass, skipping
     * the animated overrides below so it does not loop back into them.
     */
    private fun dismissAfterAnimation() {
        val bottomSheetBehavior = checkNotNull(bottomSheetBehavior) {
            "dismissAfterAnimation was called either before onViewCreated or after onDestroyView"
        }

        // Recorded callbacks get events only through bottomSheetBehaviorCallback, which calls this
        // after passing on STATE_HIDDEN, so none follow once dismissal starts. None of them is on
        // the behavior itself, so this loop takes nothing off it.
        for (callBack in bottomSheetBehaviorCallBacks) {
            bottomSheetBehavior.removeBottomSheetCallback(callBack)
        }

        // The flag comes from tryDismissWithAnimation or onDestroyView; a toolbar, back key or
        // close button dismissal leaves it as it was.
        if (waitingForDismissAllowingStateLoss) {
            super.dismissAllowingStateLoss()
        } else {
            super.dismiss()
        }
    }

    /**
     * Each back or close action undoes one child fragment transaction first; the dialog itself
     * closes only when the child back stack is empty.
     */
    private fun clearBackStackBeforeDismiss() {
        if (childFragmentManager.backStackEntryCount > 0) {
            childFragmentManager.popBackStack()
        } else {
            dismissDialog()
        }
    }

    /**
     * Small screens animate the sheet out; large screens let the dialog handle it as a back press.
     */
    private fun dismissDialog() {
        val behavior = checkNotNull(bottomSheetBehavior) {
            "dismissDialog was called either before onViewCreated or after onDestroyView"
        }
        if (isLargeScreen().not()) {
            dismissWithAnimation(behavior)
        } else {
            dialog?.onBackPressed()
        }
    }

    /**
     * If the sheet is already hidden, setting STATE_HIDDEN again would fire no state change, so
     * the dismissal is finished directly; otherwise the resulting STATE_HIDDEN event calls
     * dismissAfterAnimation.
     */
    private fun dismissWithAnimation(behavior: BottomSheetBehavior<*>) {
        if (behavior.state == BottomSheetBehavior.STATE_HIDDEN) {
            dismissAfterAnimation()
        } else {
            behavior.state = BottomSheetBehavior.STATE_HIDDEN
        }
    }

    /**
     * Maps offset to a scale from 0.93 up to at most 1; offset 0.5 gives 0.965, and an offset of 2
     * is capped at 1.
     */
    private fun getAdjustScale(offset: Float): Float {
        val add = 0.93f + 0.07f * offset
        return add.coerceAtMost(1f)
    }

    /**
     * The expression simplifies to offset itself.
     */
    private fun getAdjustAlpha(offset: Float): Float {
        return 1f - (1f - offset)
    }

    /**
     * Returns null for a null or empty list, and indexes the list with the pager position, so the
     * pager adapter and the list must stay in step.
     */
    private fun getCurrentItem(): OttoWhatsNewItem? =
        whatsNewItems?.takeIf { it.isNotEmpty() }?.let {
            it[checkNotNull(viewPager).currentItem]
        }

    private fun getPagerIndicatorSelectedDotColor(position: Int): Int {
        val ottoWhatsNewStyles = OttoWhatsNewStyles.findByIndex(position)
        return ResourcesCompat.getColor(
            resources,
            ottoWhatsNewStyles.dotColor,
            context?.theme
        )
    }

    /**
     * Copies the first child of the activity's root content group into the background image so it
     * can be scaled behind the sheet. It is skipped on large screens and when detached or
     * finishing; the cast throws if that first child is not a ViewGroup.
     */
    private fun initBackgroundImageView(backgroundImageView: ImageView) {
        if (isLargeScreen() || isAdded.not() || requireActivity().isFinishing) {
            return
        }
        val root = requireActivity().window.decorView
            .findViewById<ViewGroup>(android.R.id.content)
            .getChildAt(0) as ViewGroup
        val content = root.getChildAt(0)
        backgroundImageView.setImageBitmap(content.getBitmapFromView())
    }

    /**
     * BottomSheetBehavior.from throws unless the view's layout params carry a BottomSheetBehavior
     * inside a CoordinatorLayout.
     */
    private fun initBottomSheetBehavior(it: ViewGroup) {
        val behavior = BottomSheetBehavior.from<View>(it)
        // assigned before locking, since locking reads the stored behavior
        bottomSheetBehavior = behavior
        behavior.apply {
            // With true this locks the sheet only on large screens.
            enableBottomSheetBehavior(true)
            skipCollapsed = true
            isFitToContents = true
            isHideable = true
            // The sheet starts hidden; initModal expands it in onStart, and that produces the
            // slide-in.
            state = BottomSheetBehavior.STATE_HIDDEN
            addBottomSheetCallback(bottomSheetBehaviorCallback)
        }
    }

    private fun initModal() {
        val bottomSheetBehavior = checkNotNull(bottomSheetBehavior) {
            "initModal was called either before onViewCreated or after onDestroyView"
        }
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    private fun initToolbar(appBarLayout: AppBarLayout, toolbar: Toolbar) {
        // The app bar is shown only on large screens.
        appBarLayout.setVisibilityVisibleOrGone(isLargeScreen())

        toolbar.title = whatsNewTitle
        toolbar.setNavigationOnClickListener {
            getCurrentItem()?.also { onCloseClicked(it) }
            clearBackStackBeforeDismiss()
        }
    }

    /**
     * Builds a new adapter from a copy of the items, so later changes to the list passed in do not
     * reach the pager.
     */
    private fun initViewPager() {
        whatsNewItems?.takeIf { it.isNotEmpty() }?.let {
            requireContext().also { context ->

                val viewPagerAdapter =
                    OttoWhatsNewPagerAdapter(
                        context,
                        it.toList(),
                        whatsNewTitle,
                        this,
                        isLargeScreen(),
                        pagerCloseBtnContentDescription,
                        pagerSheetBehaviorIndicatorContentDescription
                    )

                this.viewPagerAdapter = viewPagerAdapter

                checkNotNull(viewPager).run pager@{
                    this.adapter = viewPagerAdapter

                    // Removing before adding keeps repeated rebuilds from registering the listener
                    // more than once.
                    removeOnPageChangeListener(pagerIndicatorColorChangeListener)
                    addOnPageChangeListener(pagerIndicatorColorChangeListener)

                    // The indicator starts with the colour for position 0.
                    val currentIndicatorColor = getPagerIndicatorSelectedDotColor(0)

                    checkNotNull(pagerIndicator).run {
                        selectedDotColor = currentIndicatorColor
                        setupWithViewPager(this@pager)
                    }

                    setPageTransformer(true, ZoomOutPageTransformer())
                }
            }
        }
    }

    /**
     * The cast throws if the behavior is not a LockableBottomSheetBehavior, and a null behavior
     * also fails here, so it must run after bottomSheetBehavior is assigned.
     */
    private fun lockBottomSheet(isLocked: Boolean) {
        (bottomSheetBehavior as LockableBottomSheetBehavior<View>).isLocked = isLocked
    }

    /**
     * Swaps out the main callback that drives the slide effects and passes events on; error throws
     * IllegalStateException when there is no behavior.
     */
    private fun setBottomSheetBehaviorCallback(callBack: BottomSheetBehavior.BottomSheetCallback) {
        bottomSheetBehavior?.run {
            removeBottomSheetCallback(bottomSheetBehaviorCallback)
            addBottomSheetCallback(callBack)
            bottomSheetBehaviorCallback = callBack
        } ?: error(
            "Attempting to set bottom sheet callback $callBack before onViewCreated or after onDestroyView"
        )
    }

    /**
     * Records which dismissal variant to use later. It returns true when a sheet hide was started
     * and false on large screens, where the caller dismisses immediately.
     */
    private fun tryDismissWithAnimation(isAllowingStateLoss: Boolean): Boolean {
        val behavior = checkNotNull(bottomSheetBehavior) {
            "tryDismissWithAnimation was called either before onViewCreated or after onDestroyView"
        }
        waitingForDismissAllowingStateLoss = isAllowingStateLoss
        if (isLargeScreen().not()) {
            dismissWithAnimation(behavior)
            return true
        }
        return false
    }

    /**
     * DO NOT use to add callback for [BottomSheetBehavior.setHideable],
     * or call the [super.dismiss]
     * */
    fun addBottomSheetBehaviorCallback(callback: BottomSheetBehavior.BottomSheetCallback) {
        // The behavior lookup only enforces the view lifecycle; the callback is not attached to
        // it.
        val bottomSheetBehavior = checkNotNull(bottomSheetBehavior) {
            "addBottomSheetBehaviorCallback was called either before onViewCreated or after onDestroyView"
        }
        // Recorded, not added to the behavior: bottomSheetBehaviorCallback passes every event on
        // to the recorded callbacks, so each gets it once.
        if (callback !in bottomSheetBehaviorCallBacks) {
            bottomSheetBehaviorCallBacks.add(callback)
        }
    }

    /**
     * DO NOT use to remove callback for [BottomSheetBehavior.setHideable],
     * or call the [super.dismiss]
     * */
    fun removeBottomSheetBehaviorCallback(callback: BottomSheetBehavior.BottomSheetCallback) {
        val bottomSheetBehavior = checkNotNull(bottomSheetBehavior) {
            "removeBottomSheetBehaviorCallback was called either before onViewCreated or after onDestroyView"
        }
        // Removing a callback that was never recorded does nothing.
        if (callback in bottomSheetBehaviorCallBacks) {
            bottomSheetBehaviorCallBacks.remove(callback)
        }
    }

    /**
     * On small screens the sheet is hidden first, and the superclass dismiss runs later from
     * dismissAfterAnimation.
     */
    override fun dismiss() {
        if (tryDismissWithAnimation(false).not()) {
            super.dismiss()
        }
    }

    override fun dismissAllowingStateLoss() {
        if (tryDismissWithAnimation(true).not()) {
            super.dismissAllowingStateLoss()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * The sheet stays locked on large screens whatever value is passed.
     */
    fun enableBottomSheetBehavior(enableBottomSheetBehavior: Boolean) {
        lockBottomSheet(!enableBottomSheetBehavior || isLargeScreen())
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Large screens fade in and out; others slide up from the bottom.
        if (isLargeScreen()) {
            dialog?.window?.attributes?.windowAnimations =
                R.style.DialogComponent_Otto_Fade_Animation
        } else {
            dialog?.window?.attributes?.windowAnimations =
                R.style.DialogComponent_Otto_Slide_Bottom_Animation_No_Anim_Exit
        }
    }

    override fun onStart() {
        super.onStart()
        // Expanding the sheet in onStart animates it up from the hidden state set in
        // onViewCreated.
        initModal()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.run {
            contentViewGroup =
                (findViewById<View>(R.id.contentViewGroup) as CoordinatorLayout).also {
                    coordinatorLayout =
                        (findViewById<View>(R.id.coordinatorLayout) as CoordinatorLayout).also {
                            container = findViewById<View>(R.id.whats_new_container) as ViewGroup
                            backgroundImageView = findViewById(R.id.whats_new_background)
                            pagerBackgroundView = findViewById<View>(R.id.whats_new_pager_background)!!
                            toolbar = findViewById<View>(R.id.whats_new_toolbar) as Toolbar
                            appbarLayout =
                                findViewById<View>(R.id.whats_new_toolbar_container) as AppBarLayout
                            viewPager = findViewById(R.id.whats_new_view_pager)
                            pagerIndicator = findViewById(R.id.whats_new_pager_indicator)
                        }
                }
        }

        // Large screens use the elevated background colour and fixed modal dimensions instead.
        var bgColor = ResourcesCompat.getColor(resources, R.color.backgroundDefault, context?.theme)

        if (isLargeScreen()) {
            contentViewGroup?.also {
                it.layoutParams.width = resources.getDimensionPixelSize(R.dimen.modal_auto_size_width)
                it.layoutParams.height = resources.getDimensionPixelSize(R.dimen.modal_auto_size_height)
            }
            bgColor = ResourcesCompat.getColor(resources, R.color.backgroundDefaultElevated, context?.theme)
        }

        coordinatorLayout?.setBackgroundColor(bgColor)
        pagerBackgroundView?.setBackgroundColor(bgColor)
        appbarLayout?.setBackgroundColor(bgColor)

        // The behavior must exist before initToolbar and the key listener, whose dismissal paths
        // read it.
        container?.also { initBottomSheetBehavior(it) }

        val appBarLayout = requireNotNull(appbarLayout)
        val toolbar = requireNotNull(toolbar)

        initToolbar(appBarLayout, toolbar)

        // Only a back key release is handled, and only while cancelable; returning true consumes
        // it, and any other key returns false.
        dialog?.setOnKeyListener { _, keyCode, event ->
            return@setOnKeyListener if (
                keyCode == KeyEvent.KEYCODE_BACK
                && event.action == KeyEvent.ACTION_UP
                && isCancelable
            ) {
                getCurrentItem()?.also { onBackKeyClicked(it) }
                clearBackStackBeforeDismiss()
                true
            } else false
        }
    }

    /**
     * Reports the pager's current item to onCloseClicked, not the item passed in.
     */
    override fun onCloseBtnClicked(item: OttoWhatsNewItem) {
        getCurrentItem()?.also { onCloseClicked(it) }
        clearBackStackBeforeDismiss()
    }

    override fun onDestroyView() {
        // Set before teardown so that dismissAfterAnimation picks dismissAllowingStateLoss from
        // now on, unless tryDismissWithAnimation records otherwise.
        waitingForDismissAllowingStateLoss = true
        super.onDestroyView()
        // Clears the key listener, which reads views and the behavior that are nulled below.
        dialog?.setOnKeyListener(null)
        contentViewGroup = null
        coordinatorLayout = null
        appbarLayout = null
        toolbar = null
        backgroundImageView = null
        pagerBackgroundView = null
        container = null
        viewPager = null
        pagerIndicator = null
        viewPagerAdapter = null
        bottomSheetBehavior = null
    }

    companion object {
        private const val MAX_SCALE_ALPHA = .93f
        /**
         * Multiplies the indicator height to give its upward shift while the sheet slides.
         */
        private const val PARALLAX_RATIO = 1.5f
    }
}
