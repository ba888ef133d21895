/*
 * Shows a bottom-sheet modal whose single TextView content is merged in and sized by
 * adjustModalHeight, then checks that it opens half-expanded. The test drags the sheet fully open
 * with synthetic touches on the dialog window, changes the text, and checks that the new layout
 * leaves the sheet expanded. Sheet builds the content in onViewCreated. idle and touch advance the
 * paused main looper so that posted layouts and the behavior's settling can run.
 */
package com.zalsavel.ui.components.modal

import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The modal that adjustModalHeight sizes to its content, as the accessibility-mode sheet is sized.
 */
@RunWith(RobolectricTestRunner::class)
class OttoModalComponentTest {

    /** A bottom sheet showing one line of text, sized to it. */
    class Sheet : OttoModalComponent() {
        /**
         * lateinit lets the test replace the text after onViewCreated has built the view; reading
         * it earlier would throw.
         */
        lateinit var text: TextView
        override fun getModalType() = ModalTypes.MODAL_BOTTOM_SHEET
        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            text = TextView(requireContext()).apply {
                text = "One line"
                layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            }
            setMergeContentLayout(text)
            adjustModalHeight(view, text)
        }
    }

    /**
     * One second of looper time is enough for posted layout passes and the sheet's settle
     * animation to finish before the state is read.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun touch(sheet: Sheet, action: Int, y: Float) {
        val now = SystemClock.uptimeMillis()
        val event = MotionEvent.obtain(now, now, action, 100f, y, 0)
        // Dispatching to the decor view sends the event through the whole dialog window, as a
        // finger would, before it reaches the sheet's behavior.
        sheet.requireDialog().window!!.decorView.dispatchTouchEvent(event)
        event.recycle()
        // Advancing 16 ms after each event also advances SystemClock under Robolectric, so
        // successive events carry spaced times and the drag has a velocity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    }

    @Test
    fun sheetDraggedUpStaysUpWhenItsContentChanges() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).also {
            it.get().setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
        }.setup().get()
        val sheet = Sheet()
        sheet.show(activity.supportFragmentManager, "sheet")
        idle()
        val behavior = sheet.bottomSheetBehavior!!
        assertEquals(BottomSheetBehavior.STATE_HALF_EXPANDED, behavior.state)
        val top = sheet.requireView().findViewById<View>(com.torlatro.sdk.R.id.mc_container).top.toFloat()
        // The driver drags the sheet from its half-expanded top up to the top of the screen.
        touch(sheet, MotionEvent.ACTION_DOWN, top + 10)
        // With top at 400, each step moves (400 - 20) / 10 = 38 px up: step 1 is at 372 and step
        // 10 ends at 30, where the finger is lifted.
        for (step in 1..10) touch(sheet, MotionEvent.ACTION_MOVE, top + 10 - step * (top - 20) / 10)
        touch(sheet, MotionEvent.ACTION_UP, 30f)
        idle()
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, behavior.state)
        // A content change lays the sheet out again, which must not pull it back down.
        sheet.text.text = "Two\nlines"
        idle()
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, behavior.state)
    }
}
