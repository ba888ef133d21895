/*
 * Base completion screen. It inflates the layout, sets the subclass's title string and then hands
 * control to the subclass's onFinishPayment.
 */
package com.torlatro.sdk.feature.qrc.ui.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.torlatro.sdk.feature.qrc.R

/**
 * Holds the string resource shown as the completion title.
 */
class CompletedFragmentResources(@StringRes val title: Int)

/**
 * Shows that the payment went through, then lets the flow finish.
 */
abstract class CompletedFragment : Fragment() {

    abstract val fragmentResources: CompletedFragmentResources

    /**
     * Called once the screen is shown.
     */
    abstract fun onFinishPayment()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.qrc_completed_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.qrc_completed_title).setText(fragmentResources.title)
        // This runs on every view creation, so a recreated view calls onFinishPayment again.
        onFinishPayment()
    }
}
