/*
 * Renders a Spannable in a vertical LinearLayout, either as one TextView or, below Android R with
 * touch exploration on, split into one TextView per plain-text gap and per ClickableSpan.
 * setSpannableHtml clears the children and picks the path. toParts walks the clickable spans in
 * order, and inflateTalkBackLayout turns the parts into child views. Every child comes from
 * inflateTextView, which applies the appearance saved by setTextAppearance, so that call must come
 * before setSpannableHtml to affect the views built.
 */
package com.torlatro.sdk.feature.qrc.ui.view

import android.content.Context
import android.os.Build
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.CharacterStyle
import android.text.style.ClickableSpan
import android.text.style.UpdateAppearance
import android.util.AttributeSet
import android.view.accessibility.AccessibilityManager
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat

/**
 * Shows HTML text with clickable spans. When TalkBack is enabled on devices below Android R, the clickable spans are
 * laid out as separate text views that react to single taps, so TalkBack can activate them.
 */
internal class HtmlClickableTextViewCompat @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : LinearLayout(context, attrs, defStyleAttr, defStyleRes) {

    init {
        orientation = VERTICAL
    }

    /**
     * Null leaves child views with the default TextView appearance; it is only read when a child
     * is built.
     */
    private var textAppearance: Int? = null

    /**
     * Delegates drawing to the wrapped span and nothing else; clicks are sent to span directly by
     * the split layout.
     */
    class ClickableSpanWrapper(val span: ClickableSpan) : CharacterStyle(), UpdateAppearance {
        override fun updateDrawState(paint: TextPaint) {
            span.updateDrawState(paint)
        }
    }

    /**
     * Segments in text order, a Text before each SpanClickable and one Text at the end, possibly
     * empty.
     */
    sealed class Part {
        class Text(val value: String): Part()
        class SpanClickable(val value: String, val span: ClickableSpanWrapper): Part()
    }

    private fun Spannable.toParts(): List<Part> = ArrayList<Part>().apply {
        val spans: Array<ClickableSpan> = getSpans(0, length, ClickableSpan::class.java)
        // End of the last span consumed; each span must start at or after it, or subSequence(seek,
        // start) rejects the range.
        var seek = 0
        for (span in spans) {
            val start = getSpanStart(span)
            val end = getSpanEnd(span)

            // Only a line break that ends the gap is dropped, since the link takes its own row.
            // Any other gap is kept whole.
            val prefix: String = subSequence(seek, start).toString().removeSuffix("\n")

            this += Part.Text(prefix)
            this += Part.SpanClickable(
                value = subSequence(start, end).toString(),
                span = ClickableSpanWrapper(span)
            )

            seek = end
        }
        // Always adds the tail, so "Tap here" with a span on "here" gives Text("Tap "),
        // SpanClickable("here"), Text("").
        this += Part.Text(subSequence(seek, length).toString())
    }

    /**
     * Both flags are required; a missing AccessibilityManager counts as off.
     */
    private val Context.isTalkBackEnabled get() : Boolean {
        val manager: AccessibilityManager =
            ContextCompat.getSystemService(this, AccessibilityManager::class.java) ?: return false
        return manager.isEnabled && manager.isTouchExplorationEnabled
    }

    private fun inflateTalkBackLayout(input: Spannable) {
        val parts = input.toParts()
        val spanClickables = parts.filterIsInstance<Part.SpanClickable>()

        when (spanClickables.size) {
            0 -> inflateDefaultLayout(input)
            // With one link the whole text stays in a single view, and a click on the view fires
            // that span, so activating the view reaches the link.
            1 -> {
                inflateTextView().apply {
                    text = input

                    val clickable: Part.SpanClickable = spanClickables.first()
                    // The view's click listener reaches the span even when touch exploration keeps
                    // LinkMovementMethod from seeing the tap.
                    setOnClickListener(clickable.span.span::onClick)

                    addView(this)
                }
            }
            else -> {

                for (part: Part in parts) {
                    inflateTextView().apply {

                        when (part) {
                            is Part.Text -> {
                                text = part.value

                                // Blank segments, such as the empty gap between adjacent spans or
                                // the empty tail, are hidden so TalkBack focus skips empty rows.
                                if (part.value.isBlank()) {
                                    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                                }
                            }
                            is Part.SpanClickable -> {
                                setOnClickListener {
                                    part.span.span.onClick(it)
                                }

                                // The span is also set on the text so the row keeps the link's
                                // look from updateDrawState.
                                text = SpannableStringBuilder(part.value).apply {
                                    setSpan(part.span.span, 0, part.value.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
                                }
                            }
                        }

                        addView(this)
                    }
                }
            }
        }
    }

    private fun inflateDefaultLayout(input: Spannable) {
        inflateTextView().apply {
            text = input
            addView(this)
        }
    }

    private fun inflateTextView(): TextView {
        val targetTextView = TextView(context)
        // Lets spans inside the text react to touch in the single-view layout.
        targetTextView.movementMethod = LinkMovementMethod.getInstance()

        textAppearance?.let { appearance ->
            TextViewCompat.setTextAppearance(targetTextView, appearance)
        }
        return targetTextView
    }

    fun setSpannableHtml(input: Spannable) {
        // Drops earlier children so repeated calls replace the content instead of stacking it.
        removeAllViews()

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R || !context.isTalkBackEnabled) {
            inflateDefaultLayout(input)
        } else {
            inflateTalkBackLayout(input)
        }
    }

    /**
     * Stored only; views already built keep their appearance until the next setSpannableHtml.
     */
    fun setTextAppearance(resId: Int) {
        textAppearance = resId
    }
}
