/*
 * Base waiting screen. It starts in the in-progress look, with its title and checkbox message
 * shown. setState then switches between that look for Scanned and the expiration title with no
 * message for Authorizing.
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
 * These are the title while the buyer confirms, the title while the payment is authorized, and the
 * confirmation message shown under the first.
 */
class LoadingFragmentResources(
    @StringRes val titleInProgressResId: Int,
    @StringRes val titleExpirationResId: Int,
    @StringRes val checkboxMessageResId: Int,
)

/**
 * Shown while the buyer confirms a scanned code and while the payment is authorized.
 */
abstract class LoadingFragment : Fragment() {

    abstract val fragmentResources: LoadingFragmentResources

    private lateinit var title: TextView
    private lateinit var message: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.qrc_loading_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        title = view.findViewById(R.id.qrc_loading_title)
        message = view.findViewById(R.id.qrc_loading_message)
        message.setText(fragmentResources.checkboxMessageResId)
        // The first look matches the Scanned state, so the screen is right before any state
        // arrives.
        title.setText(fragmentResources.titleInProgressResId)
    }

    /**
     * After the scan the buyer still has to confirm; once confirmed, the wait is for the result.
     */
    fun setState(state: QrcPaymentViewState?) {
        // The views are bound in onViewCreated, so this must not be called earlier. Any other
        // state, or null, leaves the current look in place.
        when (state) {
            is QrcPaymentViewState.Scanned -> {
                title.setText(fragmentResources.titleInProgressResId)
                message.visibility = View.VISIBLE
            }
            is QrcPaymentViewState.Authorizing -> {
                title.setText(fragmentResources.titleExpirationResId)
                // The message is only relevant before confirmation, so it is removed from the
                // layout here.
                message.visibility = View.GONE
            }
            else -> Unit
        }
    }
}
