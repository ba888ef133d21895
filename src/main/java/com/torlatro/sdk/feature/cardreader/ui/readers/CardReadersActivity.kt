/*
 * Hosts the card reader pairing and settings screens as a fragment that swaps child fragments to
 * match the state of an activity-scoped view model. Each emitted State is mapped to one child
 * fragment class, and replaceIfNeeded puts it into the container only when it differs from the one
 * shown. The animation for a swap is looked up in a table of origin and destination pairs. On view
 * creation it passes any app link pair data from its arguments to the view model, requests
 * notification permission when there is none, and sends back presses to the view model as a Return
 * intent.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel.State
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel.ViewIntent
import com.torlatro.sdk.feature.cardreader.readers.pairing.DirectPairData
import com.torlatro.sdk.feature.cardreader.ui.CardReaderAction
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.applink.AppLinkReaderPairData
import com.torlatro.sdk.features.ActionUtils
import com.torlatro.sdk.ui.TorlatroFragment
import kotlin.DeprecationLevel

class CardReadersActivity : TorlatroFragment() {
    /**
     * Scoped to the host activity, so the instance outlives this fragment's view and is the same
     * one any other fragment of that activity gets through activityViewModels.
     */
    private val viewModel: CardReadersViewModel by activityViewModels()
    /**
     * Class name of the child fragment currently shown, which also serves as its tag. It is null
     * until the first replacement and is written only by replaceIfNeeded.
     */
    private var lastFragmentTag: String? = null

    /**
     * Several states share one fragment class, for example both instruction states map to
     * PairSetupFragment. Moving between such states keeps the existing fragment, because its tag
     * already matches. States not listed fall to else and leave the screen unchanged.
     */
    private val observer = Observer<State> {
        when (it) {
            is State.BluetoothDisabled -> replaceIfNeeded(PairBluetoothEnableFragment::class.java) { PairBluetoothEnableFragment.newInstance() }
            is State.Readers -> replaceIfNeeded(PairedReadersFragment::class.java) { PairedReadersFragment.newInstance() }
            is State.ReaderSelected -> replaceIfNeeded(ReaderInfoFragment::class.java) { ReaderInfoFragment.newInstance() }
            is State.SelectModel -> replaceIfNeeded(AvailableModelsFragment::class.java) { AvailableModelsFragment.newInstance() }
            is State.ShowPowerOnInstructions -> replaceIfNeeded(PairSetupFragment::class.java) { PairSetupFragment.newInstance() }
            is State.ShowPairingModeInstructions -> replaceIfNeeded(PairSetupFragment::class.java) { PairSetupFragment.newInstance() }
            is State.Scanning -> replaceIfNeeded(ScanningFragment::class.java) { ScanningFragment.newInstance() }
            is State.DirectPairScanning -> replaceIfNeeded(DirectPairScanningFragment::class.java) { DirectPairScanningFragment.newInstance() }
            is State.DirectPairFailed -> replaceIfNeeded(DirectPairStatusFragment::class.java) { DirectPairStatusFragment.newInstance() }
            is State.Bonding -> replaceIfNeeded(BondingFragment::class.java) { BondingFragment.newInstance() }
            is State.AdvertisingStopNeeded -> replaceIfNeeded(BondingFragment::class.java) { BondingFragment.newInstance() }
            is State.ConfirmCode -> replaceIfNeeded(BondingCodeFragment::class.java) { BondingCodeFragment.newInstance() }
            is State.ConfirmCodeOnReader -> replaceIfNeeded(BondingCodeFragment::class.java) { BondingCodeFragment.newInstance() }
            is State.FinalizingBonding -> replaceIfNeeded(BondingFragment::class.java) { BondingFragment.newInstance() }
            is State.BondSuccess -> replaceIfNeeded(BondStatusFragment::class.java) { BondStatusFragment.newInstance() }
            is State.BondFailed -> replaceIfNeeded(BondStatusFragment::class.java) { BondStatusFragment.newInstance() }
            is State.Info -> replaceIfNeeded(InfoFragment::class.java) { InfoFragment.newInstance() }
            is State.Invalid -> onInvalid()
            else -> Unit
        }
    }

    /**
     * Returns the transition of the first rule whose pair matches exactly. Any pair not in the
     * table gets TRANSIT_NONE. For example, PairedReadersFragment to ReaderInfoFragment gives
     * TRANSIT_FRAGMENT_OPEN, the reverse gives TRANSIT_FRAGMENT_CLOSE, and ScanningFragment to
     * BondingFragment falls back to TRANSIT_NONE.
     */
    private fun onGetTransition(origin: Class<out Fragment>, dest: Class<out Fragment>) =
        transitionRules.find { it.first == origin && it.second == dest }?.third
            ?: FragmentTransaction.TRANSIT_NONE

    /**
     * Rules are directional: a step deeper into the flow uses OPEN, and a step back uses CLOSE.
     * Not every rule has a reverse. BondingFragment to ScanningFragment closes, but the forward
     * step has no entry and so plays no transition.
     */
    private val transitionRules = listOf(
        Triple(
            PairedReadersFragment::class.java,
            ReaderInfoFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_OPEN
        ),
        Triple(
            ReaderInfoFragment::class.java,
            PairedReadersFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_CLOSE
        ),
        Triple(
            ReaderInfoFragment::class.java,
            AvailableModelsFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_CLOSE
        ),
        Triple(
            PairedReadersFragment::class.java,
            AvailableModelsFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_OPEN
        ),
        Triple(
            AvailableModelsFragment::class.java,
            PairedReadersFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_CLOSE
        ),
        Triple(
            AvailableModelsFragment::class.java,
            PairSetupFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_OPEN
        ),
        Triple(
            PairSetupFragment::class.java,
            AvailableModelsFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_CLOSE
        ),
        Triple(
            AvailableModelsFragment::class.java,
            ScanningFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_OPEN
        ),
        Triple(
            ScanningFragment::class.java,
            AvailableModelsFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_CLOSE
        ),
        Triple(
            BondingFragment::class.java,
            ScanningFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_CLOSE
        ),
        Triple(
            BondStatusFragment::class.java,
            ScanningFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_CLOSE
        ),
        Triple(
            BondStatusFragment::class.java,
            AvailableModelsFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_CLOSE
        ),
        Triple(
            BondStatusFragment::class.java,
            PairedReadersFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_CLOSE
        ),

        Triple(
            ScanningFragment::class.java,
            InfoFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_OPEN
        ),
        Triple(
            InfoFragment::class.java,
            ScanningFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_CLOSE
        ),

        Triple(
            PairedReadersFragment::class.java,
            PairBluetoothEnableFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_OPEN
        ),
        Triple(
            PairBluetoothEnableFragment::class.java,
            PairedReadersFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_CLOSE
        ),
        Triple(
            ReaderInfoFragment::class.java,
            PairBluetoothEnableFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_OPEN
        ),
        Triple(
            PairBluetoothEnableFragment::class.java,
            ReaderInfoFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_CLOSE
        ),
        Triple(
            ScanningFragment::class.java,
            PairBluetoothEnableFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_OPEN
        ),
        Triple(
            PairBluetoothEnableFragment::class.java,
            ScanningFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_CLOSE
        ),
    )

    /**
     * Ends the flow through sdkViewModel instead of showing a fragment, and leaves lastFragmentTag
     * untouched.
     */
    private fun onInvalid() {
        sdkViewModel.finish()
    }

    /**
     * The factory is invoked only when a replacement is actually needed, so a repeated state
     * builds no new fragment instance.
     */
    private fun <T : Fragment> replaceIfNeeded(clazz: Class<out T>, factory: () -> T) {
        val tag = clazz.name

        if (lastFragmentTag == tag) return

        val fragment = factory()
        // The outgoing fragment is looked up by the previous tag, and onGetTransition picks the
        // animation for the pair. On the first call lastFragmentTag is still null.
        childFragmentManager.beginSharedElementTransaction(
            requireActivity(),
            childFragmentManager.findFragmentByTag(lastFragmentTag),
            fragment,
            ::onGetTransition
        )
            .replace(R.id.cardreader_root_container, fragment, tag)
            .commitNowAllowingStateLoss()

        // The tag is recorded only after the commit, so the early return above only skips a
        // fragment that has actually been shown.
        lastFragmentTag = tag
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.cardreader_payment_container, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observation is tied to the view lifecycle, so it stops when the view is destroyed and is
        // set up again when the view is recreated.
        viewModel.state.toLiveData().observe(viewLifecycleOwner, observer)
        // Read from the bundle built by newInstance. The value is null when no app link data was
        // given or no arguments exist.
        val pairData = arguments?.getParcelable<AppLinkReaderPairData>(APP_LINK_DIRECT_PAIR_DATA)
        // Request notification permission only when not opened with app link pairing data
        if (pairData == null) {
            requestPostNotificationPermission()
        }
        // The view model receives either the converted direct pair data or null, so both the app
        // link start and the plain settings start go through this one call.
        viewModel.onStart(pairData?.toDirectPairData())

        // While the view exists, every back press is handed to the view model as Return. The
        // callback does not pop or finish anything itself, and navigation follows from the state
        // the view model emits.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            viewModel.intent(ViewIntent.Return)
        }
    }

    /**
     * The request is made only on API 33 and above, where POST_NOTIFICATIONS is a runtime
     * permission, and only when the fragment is attached and the permission is not yet granted.
     * The result callback is empty, so a denial changes nothing here.
     */
    private fun requestPostNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && context != null
            && ContextCompat.checkSelfPermission(
                requireContext(), Manifest.permission.POST_NOTIFICATIONS
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            registerForActivityResult(ActivityResultContracts.RequestPermission()) {}.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * Copies each field one to one into DirectPairData, in the order that constructor takes them.
     */
    private fun AppLinkReaderPairData.toDirectPairData() =
        DirectPairData(code, color, this.model, bluetoothAddress, directPairType)

    companion object {

        const val APP_LINK_DIRECT_PAIR_DATA = "APP_LINK_DIRECT_PAIR_DATA"

        // Always sets an arguments bundle under APP_LINK_DIRECT_PAIR_DATA, even when appLinkData
        // is null, and onViewCreated then reads it back as null.
        fun newInstance(appLinkData: AppLinkReaderPairData?): Fragment {
            return CardReadersActivity().apply {
                arguments = bundleOf(APP_LINK_DIRECT_PAIR_DATA to appLinkData)
            }
        }

        @JvmStatic
        @Deprecated(
            message = "Deprecated way to create intent for the SDK, use Actions instead.",
            replaceWith = ReplaceWith("CardReaderAction.Settings.show(context)", "com.torlatro.sdk.feature.cardreader.ui.CardReaderAction", "com.torlatro.sdk.show"),
            level = DeprecationLevel.WARNING
        )
        // Delegates to ActionUtils.show with the Settings action, the same call the replacement
        // suggestion points to.
        fun newIntent(context: Context): Intent = ActionUtils.show(CardReaderAction.Settings, context)
    }
}
