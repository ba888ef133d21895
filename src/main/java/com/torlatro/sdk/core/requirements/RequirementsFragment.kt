/*
 * Shows a rationale screen for one unmet prerequisite at a time and reports a result code to the
 * parent fragment manager: granted once the list is empty, cancelled when the toolbar navigation
 * is pressed. The view model owns the remaining list. Every return from a permission dialog, a
 * settings screen, a keyguard dismissal or a successful login or elevation asks it to recheck, and
 * the LiveData observer then rebuilds the screen from the new list. The list comes from the
 * arguments written by Builder and is sorted by prio before the view model is initialized in
 * onCreate. While the app is screen-pinned, authentication, and permissions that were denied
 * before, first show an unpin dialog.
 */
package com.torlatro.sdk.core.requirements

import android.app.ActivityManager
import android.app.KeyguardManager
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.zalsavel.ui.components.illustration.OttoIllustration
import com.zalsavel.ui.components.illustration.OttoIllustrationImages
import com.zalsavel.ui.components.illustration.OttoIllustrationStyles
import com.zalsavel.ui.components.modal.OttoDialogComponent
import com.torlatro.sdk.R
import com.torlatro.sdk.TorlatroSDKImpl
import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.core.log.Loggable
import com.torlatro.sdk.core.log.debug
import com.torlatro.sdk.core.log.warn
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.permission.Permission
import com.torlatro.sdk.core.permission.Prerequisite
import com.torlatro.sdk.ui.TorlatroFragment
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val EXTRA_REQUIREMENTS = "RequirementsFragment:EXTRA_REQUIREMENTS"

internal class RequirementsFragment : TorlatroFragment(), Loggable {

    /**
     * Built on first access. This throws if Permission or NetworkModule has not been registered.
     */
    private val viewModel: RequirementsViewModel by viewModels {
        // The `as?` cast makes an entry of the wrong type fail the same way as a missing one.
        val permission = TorlatroSDKImpl.store
            .fetch(Permission::class.java) as? Permission
            ?: throw IllegalStateException("No module found for: ${Permission::class.java}")
        val networkModule = TorlatroSDKImpl.store
            .fetch(NetworkModule::class.java) as? NetworkModule
            ?: throw IllegalStateException("No module found for: ${NetworkModule::class.java}")
        // The factory runs only when no view model exists yet for this fragment, so a recreated
        // fragment gets the existing instance and its current list.
        RequirementsViewModel.Factory(permission, networkModule)
    }
    /**
     * The authenticator is read at the first login or elevation, not when the fragment is
     * constructed.
     */
    private val authenticationTrigger by lazy {
        TorlatroSDKImpl.authenticator
    }

    // UI components
    private lateinit var title: TextView
    private lateinit var description: TextView
    private lateinit var image: OttoIllustration
    private lateinit var button: Button
    private lateinit var background: ImageView
    private lateinit var toolbar: Toolbar

    private lateinit var loadingView: ImageView
    private lateinit var requirementsLayout: View
    /**
     * Null until the delayed spinner appears; it is stopped in onDestroyView so the animation does
     * not outlive the view.
     */
    private var progressDrawable: CircularProgressDrawable? = null

    private lateinit var permissionLauncher: ActivityResultLauncher<Array<String>>
    private lateinit var systemFeatureLauncher: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Launchers must be registered before the fragment is started, which is why this happens
        // in onCreate. Results are passed to the denied storage and then a recheck is started.
        permissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
                onRequestPermissionResult(results)
                viewModel.updatePrerequisites()
            }
        // Settings screens return no useful result, so every return simply triggers a recheck.
        systemFeatureLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                viewModel.updatePrerequisites()
            }
        // Later calls on the same view model are ignored, so a recreated fragment does not reset
        // progress.
        viewModel.initialize(getOriginalRequirements())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Holds the enter transition for at most one second; the initial buildPrerequisitesUI call
        // releases it sooner.
        postponeEnterTransition(1, TimeUnit.SECONDS)
        return inflater.inflate(R.layout.requirements_fragment_rationale, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        progressDrawable?.stop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // UI components
        title = view.findViewById(R.id.requirements_rationale_title)
        description = view.findViewById(R.id.requirements_rationale_sub_title)
        image = view.findViewById(R.id.requirements_rationale_reader_image)
        button = view.findViewById(R.id.requirements_rationale_button)
        background = view.findViewById(R.id.requirements_rationale_reader_background)
        toolbar = view.findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener {
            // Only posts the result; dismissing this fragment is left to whoever listens under
            // RESULT_TAG.
            setResult(RESULT_CODE_CANCELLED)
        }

        requirementsLayout = view.findViewById(R.id.requirements_layout)
        loadingView = view.findViewById(R.id.loading_icon)

        // The initial step hides the content and schedules the spinner before any real list
        // arrives.
        buildPrerequisitesUI(emptyList(), isInitialStep = true)
        viewModel.requirements.observe(viewLifecycleOwner) { requirements ->
            buildPrerequisitesUI(requirements, isInitialStep = false)
        }
        // Starts the first check; its result reaches the screen only through the observer above.
        viewModel.updatePrerequisites()
    }

    // region components-ui-setup
    private fun buildPrerequisitesUI(
        requirements: List<Prerequisite>,
        isInitialStep: Boolean = false
    ) {
        // The initial step returns early, so the empty list passed with it is never read as "all
        // granted".
        if (isInitialStep) {
            requirementsLayout.visibility = View.GONE
            showLoadingViewWithDelay()
            startPostponedEnterTransition()
            return
        }
        // An empty list after a recheck means nothing is left to ask for, so the parent is told
        // the flow succeeded.
        if (requirements.isEmpty()) {
            setResult(RESULT_CODE_GRANTED)
            return
        }
        // The first non-empty list swaps the spinner for the content; later lists find it visible
        // and skip this.
        if (requirementsLayout.visibility == View.GONE) {
            loadingView.visibility = View.GONE
            requirementsLayout.visibility = View.VISIBLE
        }
        // Only the first entry is shown. For example, with [Bluetooth permission, NFC feature],
        // the Bluetooth texts appear; if a recheck leaves only NFC, the screen switches to the NFC
        // texts and button.
        val requirement = requirements.first()
        val buttonRes = when (requirement) {
            is Prerequisite.SystemFeature.NFC -> R.string.permission_nfc_rationale_button
            is Prerequisite.Authentication -> R.string.login_button
            else -> android.R.string.ok
        }
        val illustration: OttoIllustrationImages? = when (requirement) {
            is Prerequisite.SystemFeature.Network -> OttoIllustrationImages.GENERIC_ERROR
            is Prerequisite.Permission.Location -> OttoIllustrationImages.PERMISSIONS_LOCATION
            is Prerequisite.SystemFeature.Location -> OttoIllustrationImages.PERMISSIONS_LOCATION
            is Prerequisite.Permission.Bluetooth -> OttoIllustrationImages.PERMISSIONS_BLUETOOTH
            is Prerequisite.SystemFeature.Bluetooth -> OttoIllustrationImages.PERMISSIONS_BLUETOOTH
            else -> null
        }
        val drawable: Int? = when (requirement) {
            is Prerequisite.Authentication -> R.drawable.requirement_authentication_icon
            is Prerequisite.SystemFeature.NFC -> R.drawable.requirement_nfc_icon
            else -> null
        }
        // These two `when` expressions have no else branch, so they must match every Prerequisite
        // subtype; a new subtype stops compilation here until it is added.
        val titleRes = when (requirement) {
            is Prerequisite.SystemFeature.Network -> R.string.network_error_title
            is Prerequisite.Permission.Location -> R.string.permission_location_rationale_title
            is Prerequisite.SystemFeature.Location -> R.string.permission_location_rationale_title
            is Prerequisite.Permission.Bluetooth -> R.string.permission_bluetooth_rationale_title
            is Prerequisite.SystemFeature.Bluetooth -> R.string.permission_bluetooth_rationale_turn_on_title
            is Prerequisite.Authentication -> R.string.login_title
            is Prerequisite.SystemFeature.NFC -> R.string.permission_nfc_rationale_title
        }
        val descriptionRes = when (requirement) {
            is Prerequisite.SystemFeature.Network -> R.string.network_error_description
            is Prerequisite.Permission.Location -> R.string.permission_location_rationale_description
            is Prerequisite.SystemFeature.Location -> R.string.permission_location_rationale_description
            is Prerequisite.Permission.Bluetooth -> R.string.permission_bluetooth_rationale_description
            is Prerequisite.SystemFeature.Bluetooth -> R.string.permission_bluetooth_rationale_turn_on_description
            is Prerequisite.Authentication -> R.string.login_subtitle
            is Prerequisite.SystemFeature.NFC -> R.string.permission_nfc_rationale_description
        }
        // An illustration takes precedence over a plain drawable. Every type listed above has one
        // of the two.
        illustration?.let {
            image.setImageAndStyle(it, OttoIllustrationStyles.DEFAULT)
        } ?: drawable?.let {
            image.setImageResource(drawable)
        }
        title.setText(titleRes)
        description.setText(descriptionRes)
        button.visibility = View.VISIBLE
        button.setText(buttonRes)
        button.setOnClickListener { request(requirement) }
        // Elevation is started at once without waiting for a tap; the button stays visible so the
        // user can retry.
        if (requirement is Prerequisite.Authentication.Elevated) request(requirement)
    }
    // endregion

    private fun requestKeyguardManager(): KeyguardManager? =
        requireContext().getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

    /**
     * Chooses which unpin message to show: whether a screen lock is set decides what the user
     * meets after unpinning.
     */
    private fun isDeviceSecure(): Boolean =
        (requireContext().getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isDeviceSecure

    private fun isAppPinned(): Boolean {
        val activityManager = requireContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Only user-initiated screen pinning counts; the locked task mode started by a device
        // owner does not.
        return activityManager.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_PINNED
    }

    /**
     * After unpinning, the keyguard may appear. On O and later the dismissal callback rechecks on
     * cancel, error and success; older versions set a window flag and recheck at once.
     */
    private fun tryDismissKeyguard() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requestKeyguardManager()?.requestDismissKeyguard(
                requireActivity(),
                object : KeyguardManager.KeyguardDismissCallback() {
                    override fun onDismissCancelled() {
                        viewModel.updatePrerequisites()
                    }

                    override fun onDismissError() {
                        viewModel.updatePrerequisites()
                    }

                    override fun onDismissSucceeded() {
                        viewModel.updatePrerequisites()
                    }
                })
        } else {
            @Suppress("DEPRECATION")
            requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
            viewModel.updatePrerequisites()
        }
    }

    /**
     * The 400 ms delay keeps fast checks from flashing a spinner. The coroutine belongs to the
     * view lifecycle and is cancelled with the view. If the content is already visible by then,
     * nothing is shown.
     */
    private fun showLoadingViewWithDelay() {
        viewLifecycleOwner.lifecycleScope.launch {
            delay(400)
            if (isDetached) return@launch
            if (requirementsLayout.visibility == View.GONE) {
                loadingView.visibility = View.VISIBLE
                progressDrawable = CircularProgressDrawable(requireContext()).apply {
                    strokeWidth =
                        resources.getDimension(R.dimen.loading_stroke_width)
                    setColorSchemeColors(
                        ResourcesCompat.getColor(
                            resources,
                            R.color.progressIndicator,
                            null
                        )
                    )
                    start()
                }
                loadingView.setImageDrawable(progressDrawable)
            }
        }
    }

    // region components-user-interactions
    private fun request(requirement: Prerequisite) {
        // Runtime permissions are requested only from the API level that introduced them: M for
        // location, S for the Bluetooth ones.
        when (requirement) {
            is Prerequisite.Permission.Location -> onRequestPermission(
                requirement,
                Build.VERSION_CODES.M
            )
            is Prerequisite.Permission.Bluetooth -> onRequestPermission(
                requirement,
                Build.VERSION_CODES.S
            )
            is Prerequisite.SystemFeature -> onRequestSystemFeature(requirement)
            is Prerequisite.Authentication -> {
                // Pinning is checked first, so neither login nor elevation starts while the app is
                // pinned.
                when {
                    isAppPinned() -> onRequestUnpin()
                    requirement is Prerequisite.Authentication.Granted -> {
                        // The button is hidden during login; loginFailed or the network dialog
                        // shows it again.
                        button.visibility = View.GONE
                        onRequestAuthentication(requirement.scope)
                    }
                    requirement is Prerequisite.Authentication.Elevated -> {
                        onRequestAuthenticationElevation(requirement.scope)
                    }
                }
            }
        }
    }

    /**
     * True triggers a recheck. False, or a failure other than IOException, calls loginFailed; an
     * IOException shows the network dialog.
     */
    private fun onRequestAuthentication(scope: Scope) {
        debug("Auth login -> authenticationTrigger")
        authenticationTrigger.login(requireActivity()) {
            debug("Auth login <- authenticationTrigger: ${it.getOrNull()}")

            it.onSuccess { loggedIn ->
                when {
                    loggedIn -> viewModel.updatePrerequisites()
                    else -> loginFailed()
                }
            }

            it.onFailure { throwable ->
                when (throwable) {
                    is IOException -> let { networkErrorDialog() }
                    else -> loginFailed()
                }
            }
        }
    }

    /**
     * Same outcome handling as login, but a failure does not touch the button, which was never
     * hidden.
     */
    private fun onRequestAuthenticationElevation(scope: Scope) {
        debug("Auth elevation -> authenticationTrigger")
        authenticationTrigger.elevate(requireActivity(), scope) {
            debug("Auth elevation <- authenticationTrigger: ${it.getOrNull()}")

            it.onSuccess { elevated ->
                when {
                    elevated -> viewModel.updatePrerequisites()
                    else -> elevateFailed()
                }
            }

            it.onFailure { throwable ->
                when (throwable) {
                    is IOException -> let { networkErrorDialog() }
                    else -> elevateFailed()
                }
            }
        }
    }

    private fun loginFailed() {
        debug("Auth login <- authenticationTrigger: failed")
        button.visibility = View.VISIBLE
    }

    private fun elevateFailed() {
        debug("Auth elevation <- authenticationTrigger: failed")
    }

    /**
     * Showing a dialog fragment after the state is saved would throw, so it is skipped when
     * detached or saved; in that case the button is not shown again either.
     */
    private fun networkErrorDialog() {
        if (context != null && !childFragmentManager.isStateSaved) {
            OttoDialogComponent.Builder(requireContext())
                .setTitleText(R.string.network_error_title)
                .setMessageText(R.string.network_error_description)
                .setPrimaryBtn(R.string.network_error_ok_button)
                .setCancelable(true)
                .build()
                .show(childFragmentManager, NETWORK_ERROR_DIALOG_TAG)
            button.visibility = View.VISIBLE
        }
    }

    private fun onRequestUnpin() {
        // The listener must be registered before the dialog can deliver its result.
        prepareFragmentResultListener()
        OttoDialogComponent.Builder(requireContext())
            .setIcon(R.drawable.otto_icon_circles_warning_filled_m)
            .setIconTint(ContextCompat.getColor(requireContext(), R.color.iconDefault))
            .setTitleText(R.string.permission_unpin_rationale_title)
            .setMessageText(
                when {
                    isDeviceSecure() -> R.string.permission_unpin_rationale_pin_set_desc
                    else -> R.string.permission_unpin_rationale_pin_unset_desc
                }
            )
            .setPrimaryBtn(R.string.permission_unpin_rationale_button)
            .setSecondaryBtn(android.R.string.cancel)
            .setDialogFragmentRequestKey(UNPIN_DIALOG_REQUEST_KEY)
            .build()
            .show(childFragmentManager, UNPIN_DIALOG_TAG)
    }

    private fun prepareFragmentResultListener() {
        // Tied to this fragment's lifecycle. Only the primary button unpins, but any delivered
        // result removes the listener, so every dialog shown gets a fresh one.
        childFragmentManager.setFragmentResultListener(
            UNPIN_DIALOG_REQUEST_KEY,
            this
        ) { _, data ->
            when (data.getString("BUNDLE_KEY_CTA_CLICKED")) {
                "BUNDLE_KEY_RESULT_PRIMARY_CTA_CLICKED" -> onAppUnpinEvent()
            }
            childFragmentManager.clearFragmentResultListener(UNPIN_DIALOG_REQUEST_KEY)
        }
    }

    private fun onAppUnpinEvent() {
        // Leaving lock task mode comes first, so the keyguard dismissal happens on the unpinned
        // screen.
        requireActivity().stopLockTask()
        tryDismissKeyguard()
    }

    private fun onRequestPermission(permission: Prerequisite.Permission, fromApi: Int) {
        // Below the given API level, no dialog or recheck is started here.
        if (Build.VERSION.SDK_INT < fromApi) { // allow
            return
        }
        // A permission never denied before gets the system dialog. Once denied, the stored flag
        // sends the user to the app's details settings instead, or to the unpin dialog while
        // pinned. For example, after a denied location request, the next tap opens settings.
        if (!viewModel.isDeniedBefore(permission)) {
            permissionLauncher.launch(permission.identifier)
            return
        }
        when {
            isAppPinned() -> onRequestUnpin()
            else -> {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                intent.data = Uri.fromParts("package", requireContext().packageName, null)
                systemFeatureLauncher.launch(intent)
            }
        }
    }

    /**
     * Each system feature opens its settings screen, or for Bluetooth the enable request. A launch
     * failure, such as having no matching activity, is only logged, and no recheck follows.
     */
    private fun onRequestSystemFeature(permission: Prerequisite.SystemFeature) {
        val intent: Intent = when (permission) {
            Prerequisite.SystemFeature.Network -> Intent(Settings.ACTION_WIRELESS_SETTINGS)
            Prerequisite.SystemFeature.Location -> Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            Prerequisite.SystemFeature.Bluetooth -> Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            Prerequisite.SystemFeature.NFC -> Intent(Settings.ACTION_NFC_SETTINGS)
        }
        runCatching {
            systemFeatureLauncher.launch(intent)
        }.exceptionOrNull()?.run {
            warn("ActivityNotFoundException", this)
        }
    }

    /**
     * Each entry maps a permission string to whether it was granted.
     */
    private fun onRequestPermissionResult(result: Map<String, @JvmSuppressWildcards Boolean>) {
        viewModel.saveRequestPermissionResult(result)
    }

    /**
     * Missing arguments give an empty list. Sorting by prio here sets the order in which the
     * screen asks, since it always shows the first entry.
     */
    @Suppress("DEPRECATION")
    private fun getOriginalRequirements(): List<Prerequisite> =
        arguments?.getParcelableArray("RequirementsFragment:EXTRA_REQUIREMENTS")
            ?.map { it as Prerequisite }
            ?.sortedBy { it.prio } ?: emptyList()

    // endregion

    internal class Builder {
        // Null until the first requirement is added; build then writes no array, and the fragment
        // reads an empty list.
        private var requirements: List<Prerequisite>? = null

        /**
         * Add a requirement for starting this workflow.
         * @param requirement The requirement to add.
         */
        fun requirement(requirement: Prerequisite) = apply {
            // Each call builds a new list and appends to it; duplicates are kept.
            requirements = (requirements ?: emptyList()) + requirement
        }

        fun build() = RequirementsFragment().apply {
            val args = Bundle()
            requirements?.let { nonNullList ->
                args.putParcelableArray(
                    "RequirementsFragment:EXTRA_REQUIREMENTS",
                    nonNullList.toTypedArray()
                )
            }
            arguments = args
        }
    }

    /**
     * If no parent fragment manager is available, the result is dropped.
     */
    private fun setResult(resultCode: Int) {
        val bundle = Bundle()
        bundle.putInt(RESULT_EXTRA_CODE, resultCode)
        parentFragmentManagerOrNull?.setFragmentResult(RESULT_TAG, bundle)
    }

    companion object {

        /**
         * Parents read these codes under RESULT_EXTRA_CODE in the bundle posted under RESULT_TAG.
         */
        const val RESULT_CODE_CANCELLED = 0
        const val RESULT_CODE_GRANTED = 1
        const val RESULT_TAG = "RequirementsFragment:RESULT_TAG"
        const val RESULT_EXTRA_CODE = "RequirementsFragment:RESULT_EXTRA_CODE"

        private const val NETWORK_ERROR_DIALOG_TAG = "NetworkError:TAG"
        private const val UNPIN_DIALOG_TAG = "UnpinDialog:TAG"
        private const val UNPIN_DIALOG_REQUEST_KEY = "UnpinDialog:REQUEST_KEY"
    }
}
