package com.zalsavel.ui.components

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Space
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.zalsavel.ui.components.callbacks.ComponentAnimationListeners
import com.zalsavel.ui.extentions.setVisibilityVisibleOrGone
import com.torlatro.sdk.R

/**
 * Custom component
 * Used to show up an animated stamp image
 * With a title and a message text
 */
class StampComponent : ConstraintLayout {

    /**
     * Stamp's Animated Vector Drawable
     */
    private var stampAnimatedVectorDrawable: AnimatedVectorDrawableCompat? = null

    /**
     * Text animation
     */
    private val textViewAnimation: Animation

    /**
     * Delay before animation
     */
    private val delayAnimation: Animation

    /**
     * Listeners to call after animation has finished
     */
    var componentAnimationListeners: ComponentAnimationListeners? = null

    /**
     * Custom stamp title text
     */
    private var titleText: String? = null

    /**
     * Custom stamp message text
     */
    private var messageText: String? = null

    /**
     * ContentDescription at group level
     */
    private var groupContentDescription: String? = null

    /**
     * ContentDescription at image level
     */
    private var imageContentDescription: String? = null

    /**
     * ContentDescription at title level
     */
    private var titleContentDescription: String? = null

    /**
     * ContentDescription at message level
     */
    private var messageContentDescription: String? = null

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : super(context, attrs, defStyle) {

        this.textViewAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_text_ease_up)
        this.delayAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_delay)

        // The order matters. The attributes are read first so initUI has values to apply, and the
        // layout is inflated before initUI because every view getter calls findViewById on the
        // inflated children.
        initAttributes(attrs)
        inflateView(context)
        initUI()
    }

    /**
     * Inflates the stamp layout into this component
     */
    private fun inflateView(context: Context) {
        // The layout is inflated with this as root, so its views become direct children of this
        // component.
        View.inflate(context, R.layout.component_stamp, this)
    }

    /**
     * Initialize attributes from XML
     */
    private fun initAttributes(attrs: AttributeSet?) {
        val attributes = context.obtainStyledAttributes(
                attrs,
                R.styleable.StampComponent
        )

        try {
            // An absent attribute gives null, which later clears the view's text.
            titleText = attributes.getString(R.styleable.StampComponent_sc_titleText)
            messageText = attributes.getString(R.styleable.StampComponent_sc_messageText)
            groupContentDescription = attributes.getString(R.styleable.StampComponent_sc_groupContentDescription)
            imageContentDescription = attributes.getString(R.styleable.StampComponent_sc_imageViewContentDescription)
            titleContentDescription = attributes.getString(R.styleable.StampComponent_sc_titleTextContentDescription)
            messageContentDescription = attributes.getString(R.styleable.StampComponent_sc_messageTextContentDescription)
        } finally {
            // Recycling in finally returns the TypedArray even if a read throws.
            attributes.recycle()
        }
    }

    /**
     * Applies the drawable, texts and content descriptions to the views
     */
    private fun initUI() {

        initUiWithScreenDensity()

        // This must run after initUiWithScreenDensity, which creates the drawable. Swapped, the
        // image would get null and no end callback would be registered.
        initStampAnimatedVectorDrawable()

        // Texts could be set by param
        setTitleText(titleText)
        setMessageText(messageText)

        // ContentDescription values
        setGroupContentDescription(groupContentDescription)
        setImageContentDescription(imageContentDescription)
        setTitleContentDescription(titleContentDescription)
        setMessageContentDescription(messageContentDescription)
    }

    /**
     * Inits UI params with the screen density
     */
    private fun initUiWithScreenDensity() {

        // Low, medium and high densities get the smaller stamp without extra space
        val dpi = resources.displayMetrics.densityDpi
        // Only these three exact buckets count as low. Any other value, including in-between ones
        // such as DENSITY_TV or 280, takes the larger stamp and the extra margin.
        val isLowResolution = dpi == DisplayMetrics.DENSITY_LOW || dpi == DisplayMetrics.DENSITY_MEDIUM
                || dpi == DisplayMetrics.DENSITY_HIGH

        if (isLowResolution) {
            // create can return null. Then the safe calls skip the image, show() starts nothing,
            // and componentAnimationListeners is never called.
            stampAnimatedVectorDrawable = AnimatedVectorDrawableCompat.create(context, R.drawable.anim_stamp_smaller)
            setStampExtraSpaceBottomMargin(0)

        } else {

            stampAnimatedVectorDrawable = AnimatedVectorDrawableCompat.create(context, R.drawable.anim_stamp)
            setStampExtraSpaceBottomMargin(resources.getDimensionPixelSize(R.dimen.grid_9x))
        }
    }

    /**
     * Sets or modify the stamp extra space view layout params bottom margin
     */
    private fun setStampExtraSpaceBottomMargin(bottomMargin: Int) {
        // The cast relies on the Space's params being margin params, which ConstraintLayout
        // children have.
        val layoutParams = stampExtraSpace.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.setMargins(layoutParams.leftMargin,
                layoutParams.topMargin,
                layoutParams.rightMargin,
                bottomMargin)

        // Assigning the params back asks for a new layout pass. Mutating them in place would not.
        stampExtraSpace.layoutParams = layoutParams
    }

    /**
     * Initializes Stamp Animated Vector Drawable
     */
    private fun initStampAnimatedVectorDrawable() {

        stampImageView.setImageDrawable(stampAnimatedVectorDrawable)
        // The callback is registered once, at construction, so each time the drawable finishes it
        // runs the title and listener chain again.
        stampAnimatedVectorDrawable?.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationEnd(drawable: Drawable?) {
                super.onAnimationEnd(drawable)
                callWhenAnimatedVectorDrawableAnimationEnded()
            }
        })
    }

    /**
     * Show up title's animation
     */
    private fun showTitleAnim() {
        // Each call replaces the listener on the shared animation instance, so only the latest one
        // is active.
        textViewAnimation.setAnimationListener(object : Animation.AnimationListener {

            override fun onAnimationStart(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation?) {
                // Make message visible if there's text
                stampMessageView.setVisibilityVisibleOrGone(!stampMessageView.text.isNullOrEmpty())

                componentAnimationListeners?.onAnimationEnd()
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })

        // The animation starts before the view is made visible, so the title appears already
        // animating.
        stampTitleTextView.startAnimation(textViewAnimation)
        stampTitleTextView.setVisibilityVisibleOrGone(true)
    }

    /**
     * Calls after the animated vector drawable animation has ended
     */
    fun callWhenAnimatedVectorDrawableAnimationEnded() {
        // Make title visible if there's text
        if (!stampTitleTextView.text.isNullOrEmpty()) {
            // Listeners fire once per stamp run, either after the title animation or straight away
            // when the title is empty.
            showTitleAnim()
        } else {
            componentAnimationListeners?.onAnimationEnd()
        }
    }

    /**
     * @return the stamp ImageView
     */
    val stampImageView: AppCompatImageView
        get() = findViewById(R.id.stamp_imageView)

    /**
     * @return the stamp Group
     */
    val stampGroupView: ConstraintLayout
        get() = findViewById(R.id.stamp_groupView)

    /**
     * @return the stamp title AppCompatTextView
     */
    val stampTitleTextView: AppCompatTextView
        get() = findViewById(R.id.stamp_title_textView)

    /**
     * @return the stamp title AppCompatTextView
     */
    val titleTextView: AppCompatTextView
        get() = stampTitleTextView

    /**
     * @return the stamp message AppCompatTextView
     */
    val stampMessageView: AppCompatTextView
        get() = findViewById(R.id.stamp_message_textView)

    /**
     * @return the message AppCompatTextView
     */
    val messageTextView: AppCompatTextView
        get() = stampMessageView

    /**
     * @return the stamp extra space view
     */
    private val stampExtraSpace: Space
        get() = findViewById(R.id.extra_space)

    /**
     * Shows up the stamp component with its animation
     */
    fun show() {

        // The delay animation plays on the image only as a timer. The drawable starts when it
        // ends, and calling show() again just replaces the listener.
        delayAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation?) {
                stampAnimatedVectorDrawable?.start()
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })

        stampImageView.startAnimation(delayAnimation)
    }

    /**
     * Sets stamp title text
     */
    fun setTitleText(text: String?) {
        stampTitleTextView.text = text
    }

    /**
     * Sets stamp message text
     */
    fun setMessageText(text: String?) {
        stampMessageView.text = text
    }

    /**
     * Sets StampComponent group content description
     */
    fun setGroupContentDescription(contentDescription: String?) {
        stampGroupView.contentDescription = contentDescription
    }

    /**
     * Sets StampComponent image view content description
     */
    fun setImageContentDescription(contentDescription: String?) {
        stampImageView.contentDescription = contentDescription
    }

    /**
     * Sets StampComponent title view content description
     */
    fun setTitleContentDescription(contentDescription: String?) {
        stampTitleTextView.contentDescription = contentDescription
    }

    /**
     * Sets StampComponent message view content description
     */
    fun setMessageContentDescription(contentDescription: String?) {
        stampMessageView.contentDescription = contentDescription
    }
}
