/*
 * A vertical, centered loader view that shows an optional description text above an animated
 * spinner, configured from XML attributes. On construction it reads the attributes into private
 * fields, inflates its layout, and then passes those values through the public setters.
 * setSpinnerSize swaps in a new animated drawable, and a shared callback restarts that drawable
 * each time it ends so it loops. Attaching to and detaching from the window registers or
 * unregisters that callback and starts or stops the animation. The animation is started only when
 * the system animator duration scale is non-zero.
 */
package com.zalsavel.ui.components.loader

import android.content.Context
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.os.Build
import android.provider.Settings
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.zalsavel.ui.extentions.setVisibilityVisibleOrGone
import com.torlatro.sdk.R

class OttoLoaderComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayoutCompat(context, attrs, defStyleAttr) {

    /**
     * Looked up on every access rather than cached, so it returns the child only after inflateView
     * has run.
     */
    val descriptionView: TextView
        get() = findViewById(R.id.loader_description_textview)

    val spinnerView: ImageView
        get() = findViewById(R.id.loader_spinner_imageview)

    /**
     * These hold the attribute values only until initUI applies them to the views.
     */
    private var descriptionText: String?
    private var spinnerSize: LoaderSpinnerSizes
    private var descriptionContentDescription: String?
    private var spinnerContentDescription: String?
    private var spinnerAVD: AnimatedVectorDrawableCompat? = null

    // Restarts the spinner each time it ends so that it keeps looping
    private val spinnerAnimationCallback: Animatable2Compat.AnimationCallback = object : Animatable2Compat.AnimationCallback() {
        override fun onAnimationEnd(drawable: Drawable?) {
            super.onAnimationEnd(drawable)
            // On API 25 and above the spinner restarts at once; below that, the restart is posted
            // to the view's message queue.
            if (Build.VERSION.SDK_INT >= 25)
                spinnerAVD?.start()
            else
                spinnerView.post {
                    spinnerAVD?.start()
                }
        }
    }

    /**
     * A missing setting defaults to 1, so animations run; a scale of 0 means the user has turned
     * animator animations off.
     */
    private fun areAnimationsEnabled(): Boolean =
        Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1F) != 0F

    init {
        descriptionText = null
        spinnerSize = LoaderSpinnerSizes.SIZE_SMALL
        descriptionContentDescription = null
        spinnerContentDescription = null
        // The order matters: the setters called from initUI use findViewById, so they need the
        // inflated children.
        initAttributes(attrs)
        inflateView(context)
        initUI()
    }

    private fun inflateView(context: Context) {
        View.inflate(context, R.layout.component_loader, this)
        orientation = VERTICAL
        gravity = Gravity.CENTER
    }

    private fun initAttributes(attrs: AttributeSet?) {
        val styleArray: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.OttoLoaderComponent)
        try {
            descriptionText = styleArray.getString(R.styleable.OttoLoaderComponent_loader_descriptionText)
            // If the attribute is absent, the spinner is small; an unknown value such as 7 becomes
            // medium through findByValue.
            spinnerSize = LoaderSpinnerSizes.findByValue(
                styleArray.getInt(
                    R.styleable.OttoLoaderComponent_loader_spinnerSize,
                    LoaderSpinnerSizes.SIZE_SMALL.value
                )
            )
            descriptionContentDescription = styleArray.getString(
                R.styleable.OttoLoaderComponent_loader_descriptionContentDescription
            )
            spinnerContentDescription = styleArray.getString(
                R.styleable.OttoLoaderComponent_loader_spinnerContentDescription
            )
        } finally {
            // Recycled in finally, so the TypedArray is released even if a read throws.
            styleArray.recycle()
        }
    }

    private fun initUI() {
        setDescriptionText(descriptionText)
        setSpinnerSize(spinnerSize)
        setSpinnerContentDescription(spinnerContentDescription)
        setDescriptionContentDescription(descriptionContentDescription)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (areAnimationsEnabled()) {
            spinnerAVD?.apply {
                // Unregistering first stops a repeated attach from adding the same callback twice.
                unregisterAnimationCallback(spinnerAnimationCallback)
                registerAnimationCallback(spinnerAnimationCallback)
                if (!isRunning) start()
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        spinnerAVD?.apply {
            unregisterAnimationCallback(spinnerAnimationCallback)
            stop()
        }
    }

    fun setDescriptionContentDescription(contentDescription: String?) {
        descriptionView.contentDescription = contentDescription
    }

    fun setDescriptionText(text: String?) {
        descriptionView.text = text
        // A null or empty text hides the view as gone, so it takes no space.
        descriptionView.setVisibilityVisibleOrGone(!text.isNullOrEmpty())
    }

    fun setSpinnerContentDescription(contentDescription: String?) {
        spinnerView.contentDescription = contentDescription
    }

    fun setSpinnerSize(spinnerSizes: LoaderSpinnerSizes) {
        // The old drawable is stopped and loses its callback, so it can no longer restart itself
        // after it is replaced.
        spinnerAVD?.apply {
            unregisterAnimationCallback(spinnerAnimationCallback)
            stop()
        }
        val spinnerContainerSize: Int = when (spinnerSizes) {
            LoaderSpinnerSizes.SIZE_SMALL -> {
                spinnerAVD = AnimatedVectorDrawableCompat.create(context, R.drawable.anim_spinner_small)
                resources.getDimensionPixelSize(R.dimen.loader_spinner_container_size_small)
            }
            LoaderSpinnerSizes.SIZE_MEDIUM -> {
                spinnerAVD = AnimatedVectorDrawableCompat.create(context, R.drawable.anim_spinner)
                resources.getDimensionPixelSize(R.dimen.loader_spinner_container_size_medium)
            }
            LoaderSpinnerSizes.SIZE_LARGE -> {
                // Medium and large use the same drawable and differ only in container size.
                spinnerAVD = AnimatedVectorDrawableCompat.create(context, R.drawable.anim_spinner)
                resources.getDimensionPixelSize(R.dimen.loader_spinner_container_size_large)
            }
        }
        spinnerView.setImageDrawable(spinnerAVD)

        // When animations are off, the drawable is still set but stays static, with no looping
        // callback.
        if (areAnimationsEnabled()) {
            spinnerAVD?.apply {
                registerAnimationCallback(spinnerAnimationCallback)
                start()
            }
        }

        // The width and height get the same pixel size, so the spinner is square; requestLayout
        // applies the changed params.
        spinnerView.layoutParams.width = spinnerContainerSize
        spinnerView.layoutParams.height = spinnerContainerSize
        spinnerView.requestLayout()
    }
}
