package com.zalsavel.ui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatDialogFragment

/**
 * Base of the UI kit's dialogs. A subclass names its layout in [getMergeLayoutRes]; this class
 * inflates it as the dialog's view.
 *
 * On a phone the dialog window covers the whole screen with a transparent background, so the
 * layout can place a bottom sheet itself. On a large screen ([isLargeScreen]) the window wraps
 * the layout and is centred, so the subclass sizes its root view.
 */
abstract class AutoSizeDialogFragment : AppCompatDialogFragment() {

    @LayoutRes
    abstract fun getMergeLayoutRes(): Int

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? = inflater.inflate(getMergeLayoutRes(), container, false)

    override fun onStart() {
        super.onStart()
        dialog?.window?.let { window ->
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val size = if (isLargeScreen()) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT
            window.setLayout(size, size)
        }
    }

    /**
     * True on tablets: the smallest screen side is at least [LARGE_SCREEN_MIN_WIDTH_DP].
     */
    fun isLargeScreen(): Boolean =
        resources.configuration.smallestScreenWidthDp >= LARGE_SCREEN_MIN_WIDTH_DP

    private companion object {
        const val LARGE_SCREEN_MIN_WIDTH_DP = 600
    }
}
