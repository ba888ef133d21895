/*
 * Shows a rationale screen during a payment that asks the user to turn Bluetooth on, and its
 * button launches the system enable dialog. Views are bound in onViewCreated and filled only when
 * the payment flow calls onBluetoothDisabled, so that callback must arrive after the view exists
 * or the lateinit fields are still unset. The enter transition is held back in onCreate and
 * released once the content is set, or after one second at the latest. The toolbar's navigation
 * button sends a Cancel intent to the payment flow.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.torlatro.sdk.R
import com.torlatro.sdk.commons.accessibility.announceText
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import java.util.concurrent.TimeUnit

internal class BluetoothEnableFragment : PaymentFragment() {

    private lateinit var background: ImageView
    private lateinit var image: ImageView
    private lateinit var title: TextView
    private lateinit var description: TextView
    private lateinit var button: Button
    private lateinit var toolbar: Toolbar

    private fun request() {
        // The system result comes back to this fragment tagged with
        // REQUEST_CODE_BLUETOOTH_ENABLED.
        startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_CODE_BLUETOOTH_ENABLED)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stops the enter animation from showing an empty layout; if onBluetoothDisabled never
        // starts it, the transition begins after the one-second timeout.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.requirements_fragment_rationale, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        title = view.findViewById(R.id.requirements_rationale_title)
        description = view.findViewById(R.id.requirements_rationale_sub_title)
        image = view.findViewById(R.id.requirements_rationale_reader_image)
        button = view.findViewById(R.id.requirements_rationale_button)
        background = view.findViewById(R.id.requirements_rationale_reader_background)
        toolbar = view.findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener { viewIntent(PaymentViewModel.ViewIntent.Cancel) }
    }

    override fun onBluetoothDisabled(state: PaymentViewModel.State.BluetoothDisabled) {
        val icon = R.drawable.requirement_bluetooth_icon
        val title = R.string.permission_bluetooth_rationale_turn_on_title
        val description = R.string.permission_bluetooth_rationale_turn_on_description

        image.visibility = View.VISIBLE
        image.setImageResource(icon)
        this.title.setText(title)

        // Announces the title to screen-reader users because the content is filled in after the
        // view is already shown; skipped when the service is missing or is not an
        // AccessibilityManager.
        requireContext().getSystemService(Context.ACCESSIBILITY_SERVICE)?.let {
            if (it is AccessibilityManager) {
                it.announceText(getString(title))
            }
        }

        this.description.setText(description)
        button.setText(android.R.string.ok)
        button.setOnClickListener { request() }
        startPostponedEnterTransition()
    }

    /**
     * Because the companion is a no-argument function, callers can pass BluetoothEnableFragment
     * wherever a () -> BluetoothEnableFragment is expected.
     */
    companion  object Factory : () -> BluetoothEnableFragment {

        override operator fun invoke() = BluetoothEnableFragment()
    }
}
