/*
 * Builds an empty-state panel by inflating a layout with an illustration, a title, a subtitle and
 * a call-to-action button, then fills it from XML attributes. Construction reads every styleable
 * attribute into private fields first, inflates the layout second, and only then pushes the fields
 * into the child views, which the getters look up by id. The public setters can change any part
 * later, and the text setters hide a view whose text is null or empty. A CTA click goes to
 * whatever callbacks object is registered at click time. An animatable drawable is kept so
 * showImageAnim can start it.
 */
package com.zalsavel.ui.components.emptystate

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.ImageViewCompat
import com.zalsavel.ui.components.button.OttoButton
import com.zalsavel.ui.components.illustration.OttoIllustration
import com.zalsavel.ui.components.illustration.OttoIllustrationImages
import com.zalsavel.ui.components.illustration.OttoIllustrationStyles
import com.zalsavel.ui.extentions.setAccessibleTouchTarget
import com.zalsavel.ui.extentions.setVisibilityVisibleOrGone
import com.torlatro.sdk.R

class OttoEmptyStateComponent @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Drawable resource id read from srcCompat. A value of 0 means none, and
     * setImageDrawable(Int?) then leaves the image view as inflated.
     */
    private var imageDrawableResId: Int = 0x0
    private var titleText: String? = null
    private var subTitleText: String? = null
    private var ctaText: String? = null
    private var ctaContentDescription: String? = null
    private var esGroupContentDescription: String? = null
    private var imageContentDescription: String? = null
    private var titleContentDescription: String? = null
    private var subTitleContentDescription: String? = null
    /**
     * Set only when setImageDrawable receives an Animatable, so it stays null for illustrations
     * and static drawables.
     */
    private var imageAnimatedVectorDrawable: Animatable? = null
    private var illustrationImage: OttoIllustrationImages? = null
    private var illustrationStyles: OttoIllustrationStyles = OttoIllustrationStyles.DEFAULT
    /**
     * Holds a color value read with getColor rather than a resource id, and 0 means no tint is
     * applied.
     */
    private var imageDrawableTintResColor: Int = 0x0
    private var imageSize: EmptyStateImageSizes = EmptyStateImageSizes.SIZE_DEFAULT

    /**
     * Read on each CTA click, so callbacks registered after construction still take effect.
     */
    private var emptyStateComponentCallbacks: EmptyStateComponentCallbacks? = null

    /**
     * Each getter runs findViewById on every access, so they only return the children once
     * inflateView has run.
     */
    val titleView: TextView
        get() = findViewById(R.id.empty_state_title_textView)
    val subTitleView: TextView
        get() = findViewById(R.id.empty_state_subtitle_textView)
    val imageView: OttoIllustration
        get() = findViewById(R.id.empty_state_imageView)
    val ctaView: OttoButton
        get() = findViewById(R.id.empty_state_cta)

    /**
     * Order matters: attributes are read before inflation and applied after it, because initUI
     * writes into the inflated children.
     */
    init {
        initAttributes(attrs)
        inflateView(context)
        initUI()
    }

    /*
    vertically adjust the empty-state UI elements so it's more center aligned
     */
    private fun adjustViewVerticalOffset() {
        // Waits for the first layout so the grandparent's height is known, then removes itself so
        // the padding is computed only once.
        viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                // Bottom padding is 1.5% of the grandparent's height, e.g. 2000 px gives 2000 *
                // 0.03 / 2 = 30 px, and it is 0 when there is no such view.
                val offset = ((((parent?.parent as? View)?.height ?: 0) * 0.03) / 2).toInt()
                // Start, top and end padding are set to 0 here, replacing any padding set before.
                setPaddingRelative(0, 0, 0, offset)
            }
        })
    }

    private fun inflateView(context: Context) {
        inflate(context, R.layout.component_empty_state, this)
    }

    private fun initAttributes(attrs: AttributeSet?) {
        // The typed array is recycled in finally, even when a read throws.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.OttoEmptyStateComponent)
        try {
            typedArray.run {
                imageDrawableResId =
                    getResourceId(R.styleable.OttoEmptyStateComponent_srcCompat, 0x00)
                // -1 is passed when i_image is absent, and when this lookup yields null, initUI
                // falls back to the srcCompat drawable and tint.
                illustrationImage = OttoIllustrationImages.findByValue(
                    getInt(
                        R.styleable.OttoEmptyStateComponent_i_image, -1
                    )
                )
                illustrationStyles = OttoIllustrationStyles.findByValue(
                    getInt(
                        R.styleable.OttoEmptyStateComponent_i_styles,
                        OttoIllustrationStyles.DEFAULT.value
                    )
                )
                // Values with no matching size become SIZE_DEFAULT through findByValue.
                imageSize = EmptyStateImageSizes.findByValue(
                    getInt(
                        R.styleable.OttoEmptyStateComponent_es_imgSize,
                        EmptyStateImageSizes.SIZE_DEFAULT.value
                    )
                )
                imageDrawableTintResColor =
                    getColor(R.styleable.OttoEmptyStateComponent_es_imgTint, 0x0)
                titleText = getString(R.styleable.OttoEmptyStateComponent_es_titleText)
                subTitleText = getString(R.styleable.OttoEmptyStateComponent_es_subtitleText)
                ctaText = getString(R.styleable.OttoEmptyStateComponent_es_ctaText)
                imageContentDescription =
                    getString(R.styleable.OttoEmptyStateComponent_es_imageContentDescription)
                titleContentDescription =
                    getString(R.styleable.OttoEmptyStateComponent_es_titleContentDescription)
                subTitleContentDescription =
                    getString(R.styleable.OttoEmptyStateComponent_es_subtitleContentDescription)
                ctaContentDescription =
                    getString(R.styleable.OttoEmptyStateComponent_es_ctaContentDescription)
                esGroupContentDescription =
                    getString(R.styleable.OttoEmptyStateComponent_es_groupContentDescription)
            }
        } finally {
            typedArray.recycle()
        }
    }

    private fun initUI() {
        // An illustration takes precedence over srcCompat, and the tint is applied only on the
        // drawable path.
        illustrationImage?.run {
            setIllustrationImage(this, illustrationStyles)
        } ?: run {
            setImageDrawable(imageDrawableResId)
            setImageDrawableTint(imageDrawableTintResColor)
        }
        setImageDrawableSize(imageSize)
        setTitleText(titleText)
        setSubTitleText(subTitleText)
        setCTAText(ctaText)
        // Registered during construction, before the view is attached, so it runs on the first
        // layout pass.
        adjustViewVerticalOffset()
        setImageContentDescription(imageContentDescription)
        setTitleContentDescription(titleContentDescription)
        setSubTitleContentDescription(subTitleContentDescription)
        setCTAContentDescription(ctaContentDescription)
        setCTATouchTarget()
        setGroupContentDescription(esGroupContentDescription)
    }

    private fun setCTATouchTarget() {
        ctaView.setAccessibleTouchTarget()
    }


    fun setCTAContentDescription(contentDescription: String?) {
        ctaView.contentDescription = contentDescription
    }

    fun setCTAText(text: String?) {
        ctaView.run {
            this.text = text
            setVisibilityVisibleOrGone(!text.isNullOrEmpty())
            // The listener is set even when the button is hidden, and it does nothing while no
            // callbacks are registered.
            setOnClickListener { emptyStateComponentCallbacks?.onCTAClicked(it) }
        }
    }

    fun setEmptyStateComponentCallbacks(callbacks: EmptyStateComponentCallbacks) {
        this.emptyStateComponentCallbacks = callbacks
    }

    fun setGroupContentDescription(contentDescription: String?) {
        this.contentDescription = contentDescription
    }

    fun setIllustrationImage(
        illustrationImage: OttoIllustrationImages,
        illustrationStyles: OttoIllustrationStyles = OttoIllustrationStyles.DEFAULT
    ) {
        // Does not touch imageAnimatedVectorDrawable, so showImageAnim still refers to any
        // drawable set earlier.
        imageView.setImageAndStyle(illustrationImage, illustrationStyles)
        imageView.setVisibilityVisibleOrGone(true)
    }

    fun setImageContentDescription(contentDescription: String?) {
        imageView.contentDescription = contentDescription
    }

    fun setImageDrawable(drawableResId: Int?) {
        // A null or 0 id leaves the image view unchanged. Otherwise the resource is loaded and
        // handed to the Drawable overload, which hides the view if loading returns null.
        drawableResId?.takeUnless { it == 0 }?.run {
            setImageDrawable(AppCompatResources.getDrawable(context, this))
        }
    }

    fun setImageDrawableSize(imageSize: EmptyStateImageSizes) {
        // Width and height get the same value, so sized images are square, while SIZE_DEFAULT
        // wraps the content.
        val dimen = when (imageSize) {
            EmptyStateImageSizes.SIZE_DEFAULT -> ViewGroup.LayoutParams.WRAP_CONTENT
            EmptyStateImageSizes.SIZE_SMALL -> resources.getDimensionPixelSize(R.dimen.empty_state_image_size_small)
            EmptyStateImageSizes.SIZE_MEDIUM -> resources.getDimensionPixelSize(R.dimen.empty_state_image_size_medium)
            EmptyStateImageSizes.SIZE_LARGE -> resources.getDimensionPixelSize(R.dimen.empty_state_image_size_large)
        }
        imageView.run {
            // Relies on the inflated image view already having layout params.
            layoutParams.height = dimen
            layoutParams.width = dimen
            // Needed because changing the params object in place does not schedule a new layout by
            // itself.
            requestLayout()
        }
    }

    fun setImageDrawableTint(tintColor: Int?) {
        // A value of 0 is skipped, so a fully transparent color cannot be set as a tint. The tint
        // list uses the same color for every state.
        tintColor?.takeUnless { it == 0 }?.run {
            ImageViewCompat.setImageTintList(
                imageView, ColorStateList.valueOf(this)
            )
        }
    }


    fun setSubTitleContentDescription(contentDescription: String?) {
        subTitleView.contentDescription = contentDescription
    }

    fun setSubTitleText(text: String?) {
        subTitleView.run {
            this.text = text
            setVisibilityVisibleOrGone(!text.isNullOrEmpty())
        }
    }

    fun setTitleContentDescription(contentDescription: String?) {
        titleView.contentDescription = contentDescription
    }

    fun setTitleText(text: String?) {
        titleView.run {
            this.text = text
            setVisibilityVisibleOrGone(!text.isNullOrEmpty())
        }
    }

    /**
     * Does nothing unless an Animatable drawable was passed to setImageDrawable.
     */
    fun showImageAnim() {
        imageAnimatedVectorDrawable?.start()
    }

    fun setImageDrawable(drawable: Drawable?) {
        // A non-null drawable is shown and made visible, and null hides the image view entirely.
        drawable?.run {
            if (this is Animatable) {
                // The qualified this refers to the component, because plain this is the drawable
                // inside run.
                this@OttoEmptyStateComponent.imageAnimatedVectorDrawable = this
            }
            imageView.setImageDrawable(this)
            imageView.setVisibilityVisibleOrGone(true)
        } ?: run { imageView.setVisibilityVisibleOrGone(false) }
    }
}
