/*
 * Base fragment for an activation screen; subclasses supply the bottom sheet content, the pager
 * content and string resources, and react to its callbacks. onCreate picks a default or
 * accessibility layout type. onViewCreated wires the pager, toolbar and a header view, then places
 * header and content either in a bottom sheet or in plain containers inside a scroll view.
 * Activating first shows a requirements fragment for location permission, location service and
 * payment authentication, and calls onActivateClicked only on a granted result. onActivating,
 * onActivated and onNotActivated update the header and remember the last state to decide on
 * accessibility announcements; they need onViewCreated to have run.
 */
package com.torlatro.sdk.feature.qrc.ui.activation

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.OvershootInterpolator
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.torlatro.sdk.commons.accessibility.requestAccessibilityFocus
import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.core.permission.Prerequisite
import com.torlatro.sdk.core.requirements.RequirementsFragment
import com.torlatro.sdk.feature.qrc.R
import com.torlatro.sdk.feature.qrc.activation.QrcActivationFailureReason

abstract class ActivationFragment : Fragment() {

    /**
     * Set in onCreate and read by onCreateView and onViewCreated, which the fragment lifecycle
     * runs later.
     */
    private lateinit var activationLayoutType: ActivationLayoutType

    private lateinit var bottomSheetHeaderView: ActivationBottomSheetHeaderView
    /**
     * Null until the first state method runs, so neither announcement fires on that first call.
     */
    private var bottomSheetLastState: ActivationBottomSheetHeaderView.ScreenState? = null
    private lateinit var bottomSheetContentView: View
    /**
     * Stays null in the accessibility layout, hence the ?. calls below.
     */
    private var bottomSheetView: ActivationBottomSheetView? = null

    private lateinit var pagerView: ActivationPagerView
    private lateinit var toolbar: Toolbar

    abstract fun onCreateBottomSheetContentView(): View

    abstract val activationPagerContent: ActivationPagerContent

    abstract val fragmentResources: ActivationFragmentResources

    abstract fun onBottomSheetExpanded()

    abstract fun onSwitchChanged(isChecked: Boolean)

    abstract fun onActivateClicked()

    abstract fun onPageChanged(position: Int, isLastPage: Boolean)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activationLayoutType = requireContext().toLayoutType()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val layoutRes = when (activationLayoutType) {
            ActivationLayoutType.Default -> {
                R.layout.activation_fragment
            }
            ActivationLayoutType.Accessibility -> {
                R.layout.activation_fragment_accessibility
            }
        }
        return inflater.inflate(layoutRes, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        pagerView = view.findViewById(R.id.activation_pager_view)
        pagerView.setContent(activationPagerContent)
        pagerView.setListener(viewLifecycleOwner, object : ActivationPagerView.Listener {
            override fun onPageChanged(position: Int, isLastPage: Boolean) {
                this@ActivationFragment.onPageChanged(position, isLastPage)
            }
        })

        toolbar = view.findViewById(R.id.toolbar)
        toolbar.title = getString(fragmentResources.title)
        toolbar.setNavigationOnClickListener {
            requireActivity().finish()
        }

        // Header and content must both exist before the layout setup below adds them to their
        // parents.
        bottomSheetHeaderView = onCreateBottomSheetHeaderView()
        bottomSheetHeaderView.setListener(viewLifecycleOwner, bottomSheetHeaderListener)

        bottomSheetContentView = onCreateBottomSheetContentView()

        when (activationLayoutType) {
            ActivationLayoutType.Default -> setupDefaultLayout(view)
            ActivationLayoutType.Accessibility -> setupAccessibilityLayout(view)
        }
    }

    private fun onCreateBottomSheetHeaderView(): ActivationBottomSheetHeaderView =
        ActivationBottomSheetHeaderView.create(requireContext(), fragmentResources)

    private val bottomSheetHeaderListener = object : ActivationBottomSheetHeaderView.Listener {
        override fun onActivateClicked() {
            // The subclass hears about the click only after every requirement is granted.
            onRequestLocationPermission {
                this@ActivationFragment.onActivateClicked()
            }
        }

        override fun onEnableSwitchChanged(enabled: Boolean) {
            this@ActivationFragment.onSwitchChanged(enabled)
        }
    }

    private val bottomSheetViewListener = object : ActivationBottomSheetView.Listener {
        override fun onBottomSheetExpanded() {
            this@ActivationFragment.onBottomSheetExpanded()
        }
    }

    /**
     * The fragment manager keeps one result listener per key, so repeated clicks replace the
     * listener rather than stacking it; it is bound to this fragment's lifecycle.
     */
    private fun onRequestLocationPermission(onGranted: () -> Unit) {
        val requirementsFragment = RequirementsFragment::class.java.name
        val fragment = RequirementsFragment.Builder()
            .requirement(Prerequisite.Permission.Location)
            .requirement(Prerequisite.SystemFeature.Location)
            .requirement(Prerequisite.Authentication.Granted(Scope.Payment))
            .build()

        // Set fragment result listener that calls onGranted when the requirements fragment is done
        // and make sure to remove the requirement fragment from the back stack by calling popBackStack
        // immediately.
        parentFragmentManager.setFragmentResultListener("RequirementsFragment:RESULT_TAG", this) { _, bundle ->
            val code = bundle.getInt("RequirementsFragment:RESULT_EXTRA_CODE", 0)

            // The requirements fragment is popped only if it is still found by its class-name tag.
            // A missing code reads as 0, and any code other than granted leaves onGranted
            // uncalled.
            if (parentFragmentManager.findFragmentByTag(requirementsFragment) != null) {
                parentFragmentManager.popBackStackImmediate()
            }

            if (code == RequirementsFragment.RESULT_CODE_GRANTED) {
                onGranted()
            }
        }

        // Added over the activity's content area and onto the back stack. commitAllowingStateLoss
        // commits even after state was saved, in which case the transaction may be lost on
        // restore.
        parentFragmentManager.beginTransaction()
            .add(android.R.id.content, fragment, requirementsFragment)
            .addToBackStack(null)
            .commitAllowingStateLoss()
    }

    private fun setupAccessibilityLayout(view: View) {
        val bottomSheetTopContainer: ViewGroup = view.findViewById(R.id.activation_header_container)
        bottomSheetTopContainer.addView(bottomSheetHeaderView)

        val container: ViewGroup = view.findViewById(R.id.activation_content_container)
        container.addView(bottomSheetContentView)

        // Post the set height so we update the height after its measured
        val scrollView: ViewGroup = view.findViewById(R.id.activation_scrollview)
        // Posting waits for layout so that scrollView.height is known. For example, an 1800 px
        // scroll view and a 200 px header dimension give the pager 1600 px.
        scrollView.post {
            // Get the height of the view minus the header
            val height = resources.getDimensionPixelSize(R.dimen.qrc_activation_header_height)
            val params = pagerView.layoutParams
            params.height = scrollView.height - height
            pagerView.layoutParams = params
        }
    }

    private fun setupDefaultLayout(view: View) {
        bottomSheetView = view.findViewById(R.id.activation_bottom_sheet)
        bottomSheetView?.setListener(viewLifecycleOwner, bottomSheetViewListener)
        bottomSheetView?.setHeaderView(bottomSheetHeaderView)
        bottomSheetView?.setContentView(bottomSheetContentView)

        // Do a slight bounce on the whole view
        AnimationUtils
            .loadAnimation(requireContext(), R.anim.bottom_sheet_bounce).apply {
                // A tension of 2.5 makes the animation overshoot its end before settling.
                interpolator = OvershootInterpolator(2.5f)
                bottomSheetView?.startAnimation(this)
            }
    }

    fun onActivated(enabled: Boolean) {
        val newState = ActivationBottomSheetHeaderView.ScreenState.Activated(enabled)
        bottomSheetHeaderView.setScreenState(newState)

        // Should only send accessibility announcement when state change has been from activating state
        if (bottomSheetLastState is ActivationBottomSheetHeaderView.ScreenState.Activating) {
            // Announces only on the step from Activating. The post defers the focus request to a
            // later turn of the main loop.
            @Suppress("MagicNumber")
            bottomSheetHeaderView.post {
                bottomSheetHeaderView.requestAccessibilityFocus(
                    getString(fragmentResources.activatedAnnouncement),
                    delayed = true,
                )
            }
        }

        bottomSheetLastState = newState
    }

    fun onActivating(subtitleStep: Int) {
        val newState = ActivationBottomSheetHeaderView.ScreenState.Activating(subtitleStep)
        bottomSheetHeaderView.setScreenState(newState)

        // Should only send accessibility announcement when state change has been from not activated
        if (bottomSheetLastState is ActivationBottomSheetHeaderView.ScreenState.NotActivated) {
            // Announces only on the step from NotActivated, so repeated progress updates stay
            // silent.
            @Suppress("MagicNumber")
            bottomSheetHeaderView.post {
                bottomSheetHeaderView.requestAccessibilityFocus(
                    delayed = true,
                )
            }
        }

        bottomSheetLastState = newState
    }

    fun onNotActivated(error: QrcActivationFailureReason?) {
        val newState = ActivationBottomSheetHeaderView.ScreenState.NotActivated(error)
        bottomSheetHeaderView.setScreenState(newState)
        // Entering NotActivated triggers no announcement.
        bottomSheetLastState = newState
    }

    fun onOpenLink(intent: Intent?) {
        // A null intent is ignored; startActivity throws ActivityNotFoundException when no
        // activity handles the intent.
        intent?.let {
            startActivity(it)
        }
    }
}
