/*
 * Plays one looping Lottie animation inside a LinearLayout and recolours it from an illustration
 * style. At inflation the XML attributes are read into componentAttributes and passed to
 * setMovieAnimation, which replaces the child view, registers colour callbacks for every
 * OttoMovieKeyPaths entry and starts playback. The last style is kept in componentStyle so
 * resumeMovieAnimation can register the colours again.
 */
package com.zalsavel.ui.components.movie

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.res.ResourcesCompat
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.airbnb.lottie.LottieProperty
import com.zalsavel.ui.components.illustration.OttoIllustrationStyles
import com.zalsavel.ui.components.illustration.OttoIllustrationStylesAttr
import com.torlatro.sdk.R

/**
 * Otto component file.
 *
 * # Customizable Attributes:
 * `m_anim`: The animation to show
 *
 * `m_styles`: The style to show the animation in
 *
 */
class OttoMovie @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr) {
    private lateinit var componentAttributes: OttoMovieAttr
    private var componentAnim: OttoMovieAnimations? = null
    private var componentStyle: OttoIllustrationStyles? = OttoIllustrationStyles.DEFAULT
    private var lottieAnimationView: LottieAnimationView? = null

    init {
        // Must run first: initUI reads the lateinit componentAttributes, which throws if read
        // before initAttributes assigns it.
        initAttributes(attrs)
        initUI()
    }

    /**
     * Reads the colour keys of a style by resolving its style resource against the
     * OttoIllustrationImage attribute set.
     */
    private fun getMovieStyleAttribute(otto_movie_style: OttoIllustrationStyles): OttoIllustrationStylesAttr {
        val attr = context.obtainStyledAttributes(otto_movie_style.styleRes, R.styleable.OttoIllustrationImage)
        return OttoIllustrationStylesAttr(attr)
    }

    private fun initAttributes(attrs: AttributeSet?) {
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.OttoMovie)
        componentAttributes = OttoMovieAttr(attributes)
    }

    private fun initUI() {
        setMovieAnimation(componentAttributes.anim, componentAttributes.style)
    }

    private fun setMovieAnimationStyle(otto_movie_style: OttoIllustrationStyles) {
        val attribute = getMovieStyleAttribute(otto_movie_style)

        // The three fill paths share colorKeyFill, the three outline paths share colorKeyOutLines,
        // and the shadow path uses colorKeyShadow. Because the when is exhaustive, a new enum
        // entry fails to compile until it is given a group.
        OttoMovieKeyPaths.values().forEach { movieKeyPath ->
            val resId = when (movieKeyPath) {
                OttoMovieKeyPaths.FILL, OttoMovieKeyPaths.FILL2, OttoMovieKeyPaths.FILL3 -> attribute.colorKeyFill
                OttoMovieKeyPaths.OUTLINE_STROKE, OttoMovieKeyPaths.OUTLINE_STROKE2, OttoMovieKeyPaths.OUTLINE_STROKE3 -> attribute.colorKeyOutLines
                OttoMovieKeyPaths.SHADOW_FILL -> attribute.colorKeyShadow
            }
            // The same colour is registered for stroke, fill and drop shadow, so a matched layer
            // takes it whichever of these it draws. The colour is resolved against the current
            // theme when Lottie asks for the value.
            lottieAnimationView?.addValueCallback(movieKeyPath.keyPath, LottieProperty.STROKE_COLOR) {
                ResourcesCompat.getColor(
                    resources,
                    resId,
                    context.theme,
                )
            }
            lottieAnimationView?.addValueCallback(movieKeyPath.keyPath, LottieProperty.COLOR) {
                ResourcesCompat.getColor(
                    resources,
                    resId,
                    context.theme,
                )
            }
            lottieAnimationView?.addValueCallback(movieKeyPath.keyPath, LottieProperty.DROP_SHADOW_COLOR) {
                ResourcesCompat.getColor(
                    resources,
                    resId,
                    context.theme,
                )
            }
        }
    }

    /**
     * False while no animation view exists.
     */
    public val isMovieAnimating: Boolean
        get() = lottieAnimationView?.isAnimating ?: false

    public fun pauseMovieAnimation() {
        lottieAnimationView?.pauseAnimation()
    }

    public fun removeMovieAnimationListeners() {
        lottieAnimationView?.removeAllAnimatorListeners()
    }

    public fun resumeMovieAnimation() {
        lottieAnimationView?.let {
            // Colours are registered again from the last style before playback continues.
            componentStyle?.let { setMovieAnimationStyle(it) }
            it.resumeAnimation()
        }
    }

    public fun setMovieAnimation(animation: OttoMovieAnimations?, style: OttoIllustrationStyles) {
        componentAnim = animation
        componentStyle = style

        // With a null animation the layout is left empty.
        removeAllViews()

        animation?.let {
            lottieAnimationView = LottieAnimationView(context).apply {
                // Loops without end, restarting from the first frame each cycle.
                repeatCount = LottieDrawable.INFINITE
                repeatMode = LottieDrawable.RESTART
                cancelAnimation()
                setAnimation(it.rawRes)
                // Compositions are not cached, so each new view parses the raw resource again.
                setCacheComposition(false)
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
            addView(lottieAnimationView, 0)

            lottieAnimationView?.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

            // This must follow the assignment above, since the callbacks attach to the current
            // lottieAnimationView.
            setMovieAnimationStyle(style)

            startMovieAnimation()
        }
    }

    public fun startMovieAnimation() {
        lottieAnimationView?.playAnimation()
    }
}
