/*
 * Shows a rationale screen asking the user to turn Bluetooth on, and opens the system
 * enable-Bluetooth request when its button is tapped. The enter transition is postponed in
 * onCreate and started only once the view model's state is BluetoothDisabled. At that point the
 * observer fills in the image, texts and button, and announces the title for accessibility. The
 * view model is scoped to the hosting activity, so this screen shares state with that activity's
 * other fragments, and toolbar back navigation is passed to it as a Return intent.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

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
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.commons.accessibility.announceText
import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel
import com.torlatro.sdk.feature.cardreader.ui.payment.REQUEST_CODE_BLUETOOTH_ENABLED
import com.torlatro.sdk.R
import java.util.concurrent.TimeUnit

class PairBluetoothEnableFragment : Fragment() {
    /**
     * ownerProducer scopes the instance to the activity, so the state is shared with sibling
     * fragments and outlives this fragment's view.
     */
    private val viewModel by viewModels<CardReadersViewModel>(ownerProducer = { requireActivity() })

    /**
     * These views are bound in onViewCreated, and reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var title: TextView
    private lateinit var description: TextView
    private lateinit var image: ImageView
    private lateinit var button: Button
    private lateinit var background: ImageView
    private lateinit var toolbar: Toolbar

    companion object {

        fun newInstance(): Fragment = PairBluetoothEnableFragment()
    }

    /**
     * Runs on every BluetoothDisabled emission, and setOnClickListener replaces the previous
     * listener instead of adding another.
     */
    private fun onBluetoothDisabled() {
        @DrawableRes val imageResId = R.drawable.requirement_bluetooth_icon
        @StringRes val textRes = R.string.permission_bluetooth_rationale_turn_on_title
        @StringRes val descriptionRes = R.string.permission_bluetooth_rationale_turn_on_description

        image.isVisible = true
        image.setImageResource(imageResId)
        title.setText(textRes)
        // The safe cast yields null if the service is not an AccessibilityManager, and then the
        // announcement is skipped.
        val accessibilityManager =
            requireContext().getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        accessibilityManager?.announceText(getString(textRes))
        description.setText(descriptionRes)
        button.setText(android.R.string.ok)
        button.setOnClickListener { request() }
        // start the postponed enter transition
        startPostponedEnterTransition()
    }

    private fun request() {
        val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        // The outcome comes back to onActivityResult tagged with REQUEST_CODE_BLUETOOTH_ENABLED.
        startActivityForResult(intent, REQUEST_CODE_BLUETOOTH_ENABLED)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // postpones the enter transition for at most one second
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(
            com.torlatro.sdk.feature.cardreader.ui.R.layout.requirements_fragment_rationale,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tying the observer to viewLifecycleOwner removes it when the view is destroyed, and
        // LiveData delivers only once the view is started, after the findViewById calls below.
        viewModel.state.toLiveData().observe(viewLifecycleOwner, stateObserver)
        title = view.findViewById(R.id.requirements_rationale_title)
        description = view.findViewById(R.id.requirements_rationale_sub_title)
        image = view.findViewById(R.id.requirements_rationale_reader_image)
        button = view.findViewById(R.id.requirements_rationale_button)
        background = view.findViewById(R.id.requirements_rationale_reader_background)
        toolbar = view.findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener { viewModel.intent(ReadersSettingsViewModel.ViewIntent.Return) }
    }

    /**
     * Null and any other state fall to else, so the screen keeps whatever it last showed.
     */
    private val stateObserver = Observer<ReadersSettingsViewModel.State?> { state ->
        when (state) {
            is ReadersSettingsViewModel.State.BluetoothDisabled -> onBluetoothDisabled()
            else -> return@Observer
        }
    }
}
