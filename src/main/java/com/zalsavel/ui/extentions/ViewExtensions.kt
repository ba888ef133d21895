/*
 * View and TextView helpers for dp conversion, visibility, enlarged touch areas, ripple
 * backgrounds, underlines, tappable links and blocking the copy-and-paste menus.
 * setAccessibleTouchTarget uses dpToPx and installs a TouchDelegate on the parent, and
 * removeAccessibleTouchTarget clears it again; the other helpers stand alone.
 */
package com.zalsavel.ui.extentions

import android.content.Context
import android.graphics.Paint
import android.graphics.Rect
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.TypedValue
import android.view.TouchDelegate
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.widget.TextView
import androidx.core.text.HtmlCompat
import kotlin.math.roundToInt

private const val MIN_TOUCH_TARGET_DP = 48

/**
 * Rounds to the nearest pixel: 48dp at density 2.625 gives 126px.
 */
fun Context.dpToPx(dp: Int): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).roundToInt()

/**
 * True while a screen reader (touch exploration) is on.
 */
val Context.isScreenReaderOn: Boolean
    get() = (getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager)
        ?.let { it.isEnabled && it.isTouchExplorationEnabled } == true

fun View.setVisibilityVisibleOrGone(isVisible: Boolean) {
    visibility = if (isVisible) View.VISIBLE else View.GONE
}

/**
 * Grows the area that takes this view's touches to at least 48dp square, through the parent.
 */
fun View.setAccessibleTouchTarget() {
    // Without a View parent, such as before the view is attached, nothing happens.
    val parent = parent as? View ?: return
    // Posted so that the hit rect is read after layout, when the view has its real size.
    parent.post {
        val rect = Rect()
        getHitRect(rect)
        val min = context.dpToPx(MIN_TOUCH_TARGET_DP)
        // Half the shortfall goes to each side. A 40x20px view with a minimum of 126 grows by 43
        // and 53 on each side, giving 126x126. An odd shortfall loses one pixel to integer
        // division, and a side that is already long enough stays as it is.
        val extraWidth = ((min - rect.width()) / 2).coerceAtLeast(0)
        val extraHeight = ((min - rect.height()) / 2).coerceAtLeast(0)
        rect.inset(-extraWidth, -extraHeight)
        // A parent holds one delegate, so this replaces any delegate set for another child of the
        // same parent.
        parent.touchDelegate = TouchDelegate(rect, this)
    }
}

/**
 * Clears the parent's delegate, whichever child set it.
 */
fun View.removeAccessibleTouchTarget() {
    (parent as? View)?.touchDelegate = null
}

/**
 * The platform's selectable-item background (the ripple on touch).
 */
fun View.setSelectableItemBackground() {
    val value = TypedValue()
    context.theme.resolveAttribute(android.R.attr.selectableItemBackground, value, true)
    setBackgroundResource(value.resourceId)
}

fun TextView.setUnderline() {
    // OR adds only the underline bit and keeps the other paint flags.
    paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
}

fun TextView.removeUnderline() {
    paintFlags = paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
}

/**
 * Shows [html]; its links open as the system handles them.
 */
fun TextView.setInlineLinkHtmlText(html: String) {
    text = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
    // Without this movement method the links are drawn but do not respond to taps.
    movementMethod = LinkMovementMethod.getInstance()
}

/**
 * Shows [text] with its part [clickableText] as a link that runs [action].
 */
fun TextView.setInlineLinkSpannableText(text: String, clickableText: String, action: (view: View) -> Unit) {
    val spannable = SpannableString(text)
    // Only the first occurrence becomes a link; an empty or absent clickableText leaves the text
    // plain.
    val start = text.indexOf(clickableText)
    if (clickableText.isNotEmpty() && start >= 0) {
        spannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) = action(widget)

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = true
            }
        }, start, start + clickableText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    this.text = spannable
    movementMethod = LinkMovementMethod.getInstance()
}

/**
 * No copying, cutting or pasting (e.g. for card data): the selection and insertion menus stay
 * closed.
 */
fun TextView.disableCopyPaste() {
    isLongClickable = false
    setTextIsSelectable(false)
    customSelectionActionModeCallback = object : android.view.ActionMode.Callback {
        // Returning false here stops the menu from being created.
        override fun onCreateActionMode(mode: android.view.ActionMode?, menu: android.view.Menu?) = false
        override fun onPrepareActionMode(mode: android.view.ActionMode?, menu: android.view.Menu?) = false
        override fun onActionItemClicked(mode: android.view.ActionMode?, item: android.view.MenuItem?) = false
        override fun onDestroyActionMode(mode: android.view.ActionMode?) = Unit
    }
    customInsertionActionModeCallback = customSelectionActionModeCallback
}

fun TextView.enableCopyPaste() {
    // Does not change whether the text is selectable.
    isLongClickable = true
    customSelectionActionModeCallback = null
    customInsertionActionModeCallback = null
}
