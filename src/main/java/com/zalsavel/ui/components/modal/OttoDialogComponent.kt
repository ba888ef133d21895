/*
 * Builder puts every setting into a Bundle that becomes the fragment's arguments, and
 * onCreateDialog reads them back to build a platform AlertDialog. Because the settings live in the
 * arguments, a dialog that the FragmentManager recreates rebuilds with the same content and
 * request key.
 */
package com.zalsavel.ui.components.modal

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment

/**
 * A dialog with a title, a message, an optional icon and up to two buttons. A tap on a button is
 * reported as a fragment result under the request key: [BUNDLE_KEY_CTA_CLICKED] holds
 * [BUNDLE_KEY_RESULT_PRIMARY_CTA_CLICKED] or [BUNDLE_KEY_RESULT_SECONDARY_CTA_CLICKED].
 */
class OttoDialogComponent : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws if the fragment was created without arguments, so instances are meant to come
        // from Builder.build.
        val args = requireArguments()
        val builder = AlertDialog.Builder(requireContext())
            .setTitle(args.getCharSequence(ARG_TITLE))
            .setMessage(args.getCharSequence(ARG_MESSAGE))
        // getInt returns 0 for a missing key, so no icon is set unless setIcon was called. mutate
        // keeps the tint from changing other users of the same drawable.
        args.getInt(ARG_ICON).takeIf { it != 0 }?.let { icon ->
            ContextCompat.getDrawable(requireContext(), icon)?.mutate()?.let { drawable ->
                if (args.containsKey(ARG_ICON_TINT)) DrawableCompat.setTint(drawable, args.getInt(ARG_ICON_TINT))
                builder.setIcon(drawable)
            }
        }
        // A button appears only when its text was set. With neither set, the dialog has no
        // buttons.
        args.getCharSequence(ARG_PRIMARY)?.let { builder.setPositiveButton(it) { _, _ -> report(BUNDLE_KEY_RESULT_PRIMARY_CTA_CLICKED) } }
        args.getCharSequence(ARG_SECONDARY)?.let { builder.setNegativeButton(it) { _, _ -> report(BUNDLE_KEY_RESULT_SECONDARY_CTA_CLICKED) } }
        // The dialog is cancelable when setCancelable was never called.
        isCancelable = args.getBoolean(ARG_CANCELABLE, true)
        return builder.create()
    }

    private fun report(result: String) {
        // Without a request key, a tap only closes the dialog and nothing is reported. The result
        // goes to the parent FragmentManager, so a listener must be registered there under the
        // same key.
        val key = requireArguments().getString(ARG_REQUEST_KEY) ?: return
        parentFragmentManager.setFragmentResult(key, bundleOf(BUNDLE_KEY_CTA_CLICKED to result))
    }

    class Builder(private val context: Context) {
        private val args = Bundle()

        /**
         * String resources are resolved right away with the builder's context and stored as text.
         */
        fun setTitleText(@StringRes text: Int) = setTitleText(context.getString(text))
        fun setTitleText(text: CharSequence) = apply { args.putCharSequence(ARG_TITLE, text) }

        fun setMessageText(@StringRes text: Int) = setMessageText(context.getString(text))
        fun setMessageText(text: CharSequence) = apply { args.putCharSequence(ARG_MESSAGE, text) }

        fun setPrimaryBtn(@StringRes text: Int) = setPrimaryBtn(context.getString(text))
        fun setPrimaryBtn(text: CharSequence) = apply { args.putCharSequence(ARG_PRIMARY, text) }

        fun setSecondaryBtn(@StringRes text: Int) = setSecondaryBtn(context.getString(text))
        fun setSecondaryBtn(text: CharSequence) = apply { args.putCharSequence(ARG_SECONDARY, text) }

        fun setIcon(@DrawableRes icon: Int) = apply { args.putInt(ARG_ICON, icon) }

        /**
         * The tint is checked with containsKey when read, because any int, 0 included, is a valid
         * colour.
         */
        fun setIconTint(@ColorInt color: Int) = apply { args.putInt(ARG_ICON_TINT, color) }

        fun setCancelable(cancelable: Boolean) = apply { args.putBoolean(ARG_CANCELABLE, cancelable) }

        fun setDialogFragmentRequestKey(key: String) = apply { args.putString(ARG_REQUEST_KEY, key) }

        /**
         * Copies the collected entries into a new Bundle, so further setter calls on this Builder
         * do not alter a dialog already built.
         */
        fun build(): OttoDialogComponent = OttoDialogComponent().apply { arguments = Bundle(args) }
    }

    companion object {
        const val BUNDLE_KEY_CTA_CLICKED = "BUNDLE_KEY_CTA_CLICKED"
        const val BUNDLE_KEY_RESULT_PRIMARY_CTA_CLICKED = "BUNDLE_KEY_RESULT_PRIMARY_CTA_CLICKED"
        const val BUNDLE_KEY_RESULT_SECONDARY_CTA_CLICKED = "BUNDLE_KEY_RESULT_SECONDARY_CTA_CLICKED"

        private const val ARG_TITLE = "title"
        private const val ARG_MESSAGE = "message"
        private const val ARG_PRIMARY = "primary"
        private const val ARG_SECONDARY = "secondary"
        private const val ARG_ICON = "icon"
        private const val ARG_ICON_TINT = "iconTint"
        private const val ARG_CANCELABLE = "cancelable"
        private const val ARG_REQUEST_KEY = "requestKey"
    }
}
