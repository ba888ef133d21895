/*
 * Turns an HTML string into a Spannable in which every anchor becomes a coloured, underlined
 * clickable span. Callers register click actions per link URL with onLinkClick before calling
 * build. Build parses the HTML in legacy mode, strips every span from a copy, and puts a
 * CustomUrlSpan over each former URLSpan range, looking up the action by the anchor's URL.
 */
package com.torlatro.sdk.feature.qrc.ui.activation

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import androidx.core.text.HtmlCompat

class HtmlTextBuilder(private val text: String, private val color: Int) {

    /**
     * Keyed by the anchor's href value; registering the same key twice keeps only the last action.
     */
    private val onClickMap: MutableMap<String, () -> Unit> = mutableMapOf()

    fun build(): Spannable {
        val spanned = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)

        val spans = spanned.getSpans(0, spanned.length, URLSpan::class.java)
        val builder = SpannableStringBuilder(spanned)
        // Removes every span, not only the URL ones, so the result carries just the link spans
        // added below.
        builder.clearSpans()

        spans.map { (it.url) to it }.forEach { (key, span) ->
            val action = onClickMap[key] ?: {}
            builder.setSpan(
                CustomUrlSpan(color, action),
                spanned.getSpanStart(span),
                spanned.getSpanEnd(span),
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE
            )
        }

        return builder
    }

    /**
     * Returns this so registrations can be chained before build.
     */
    fun onLinkClick(key: String, action: () -> Unit): HtmlTextBuilder {
        onClickMap[key] = action
        return this
    }

    /**
     * Overrides the paint so links show in the given colour with an underline, whatever the
     * theme's link colour.
     */
    class CustomUrlSpan(private val linkColor: Int, private val onClick: () -> Unit) : ClickableSpan() {
        override fun onClick(widget: View) = onClick.invoke()

        override fun updateDrawState(textPaint: TextPaint) {
            textPaint.isUnderlineText = true
            textPaint.color = linkColor
        }
    }
}
