package com.torlatro.sdk.feature.qrc.ui.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.torlatro.sdk.feature.qrc.R

/**
 * The payment screen: a toolbar over the step of the payment that is under way (the QR code,
 * the wait, the failure or the completion), and the payment instructions on request.
 */
abstract class PaymentFragment : Fragment() {

    @get:StringRes
    abstract val titleResId: Int

    abstract fun onCreateQrCodeFragment(): QrCodeFragment
    abstract fun onCreateLoadingFragment(): LoadingFragment
    abstract fun onCreateFailedFragment(): FailedFragment
    abstract fun onCreateInfoFragment(): InfoFragment

    /**
     * True when the instructions should open by themselves, the first time a payment is made.
     */
    abstract fun onShouldOpenPaymentInfo(): Boolean

    /**
     * The payment went through.
     */
    abstract fun onCompleted()

    private var lastTag: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.qrc_payment_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Toolbar>(R.id.toolbar).apply {
            title = getString(titleResId)
            setNavigationOnClickListener { requireActivity().onBackPressedDispatcher.onBackPressed() }
            menu.add(R.string.qrc_payment_info_menu).apply {
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                setOnMenuItemClickListener { openInfo(); true }
            }
        }
        if (savedInstanceState == null && onShouldOpenPaymentInfo()) openInfo()
    }

    private fun openInfo() {
        childFragmentManager.beginTransaction()
            .add(R.id.child_container, onCreateInfoFragment())
            .addToBackStack(null)
            .commitAllowingStateLoss()
    }

    fun setState(state: QrcPaymentViewState?) {
        when (state) {
            is QrcPaymentViewState.Starting,
            is QrcPaymentViewState.InProgress,
            -> navigateTo(onCreateQrCodeFragment())
            is QrcPaymentViewState.Scanned,
            is QrcPaymentViewState.Authorizing,
            -> navigateTo(onCreateLoadingFragment())
            is QrcPaymentViewState.Failed -> if (!state.finish) navigateTo(onCreateFailedFragment())
            is QrcPaymentViewState.Completed -> onCompleted()
            else -> Unit
        }
    }

    /**
     * A fragment of the class already shown is not shown again, so it keeps following the state.
     */
    protected fun navigateTo(fragment: Fragment) {
        val tag = fragment::class.java.name
        if (lastTag == tag) return
        lastTag = tag
        childFragmentManager.beginTransaction()
            .replace(R.id.child_container, fragment, tag)
            .commitNowAllowingStateLoss()
    }
}
