package com.zalsavel.ui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatDialogFragment

/**
 * Dialog fragment whose window fills the screen with a transparent background, so that the
 * layout from [getMergeLayoutRes] sizes the visible dialog itself: a bottom sheet on small
 * screens, a fixed-size modal on large ones ([isLargeScreen]).
 */
abstract class AutoSizeDialogFragment : AppCompatDialogFragment() {

    @LayoutRes
    abstract fun getMergeLayoutRes(): Int

    /** A screen whose shorter side is at least [LARGE_SCREEN_MIN_WIDTH_DP] dp wide. */
    fun isLargeScreen(): Boolean =
        resources.configuration.smallestScreenWidthDp >= LARGE_SCREEN_MIN_WIDTH_DP

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? = FrameLayout(inflater.context).also { inflater.inflate(getMergeLayoutRes(), it, true) }

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    companion object {
        private const val LARGE_SCREEN_MIN_WIDTH_DP = 600
    }
}
