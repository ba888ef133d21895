/*
 * Runs a simulated card refund screen for dev mode and returns a refund result to the caller. The
 * RefundInfo from the launching intent goes into the ViewModel through its Factory. The activity
 * then observes the ViewModel's state LiveData and turns each state into a fragment swap or into
 * finishing. A Canceled result is set during creation and is replaced only when the flow reaches
 * Completed or Failed, right before finish.
 */
package com.zalsavel.payments.android.ui.devmode.refund

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.zalsavel.payments.android.payment.refunds.RefundInfo
import com.zalsavel.payments.android.ui.R
import com.zalsavel.payments.android.ui.refunds.RefundResult
import com.torlatro.android.sdk.core.devmode.DevModeLoadingFragment

internal class DevModeCardRefundActivity : AppCompatActivity() {

    /**
     * Simple class name of the fragment last committed to the container. It is set only once the
     * transaction commits, and it starts as null again after the activity is recreated.
     */
    private var fragmentTag: String? = null

    /**
     * The ViewModel is built on first access, and refundInfo is read only then. The selection
     * fragment gets this same instance by using the activity as its owner.
     */
    private val viewModel: DevModeCardRefundViewModel by viewModels {
        DevModeCardRefundViewModel.Factory(refundInfo)
    }

    private val observer = Observer<DevModeCardRefundState> { setDevModeState(it) }

    /**
     * The intent extra is read on every access. If it is missing, the activity throws instead of
     * running without a refund.
     */
    private val refundInfo: RefundInfo
        @SuppressLint("DeprecatedMethod")
        get() = intent.getParcelableExtra<RefundInfo>("RefundsActivity::Request::CardPayment") ?: throw IllegalArgumentException("Card payment must be specified")

    private fun navigateTo(fragment: Fragment) {
        // Screens are compared by class name, so a repeated Selection or Loading emission with a
        // new instance of the same fragment class does not replace the screen.
        if (fragmentTag != fragment::class.java.simpleName) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.dev_mode_container, fragment)
                    .runOnCommit { fragmentTag = fragment::class.java.simpleName }
                    .commitNowAllowingStateLoss()
        }
    }

    private fun onCompleted(state: DevModeCardRefundState.Completed) {
        prepareDevModeResult(RefundResult.Completed(state.payload))
        finish()
    }

    private fun onFailed(state: DevModeCardRefundState.Failed) {
        prepareDevModeResult(RefundResult.Failed(state.reason))
        finish()
    }

    /**
     * No result is set here, so the Canceled result from onCreate is returned.
     */
    private fun onInvalid() {
        finish()
    }

    private fun onLoading() {
        navigateTo(DevModeLoadingFragment())
    }

    private fun onStarting() {
        navigateTo(DevModeCardRefundSelectionFragment())
    }

    private fun overrideTheme(): Int {
        return R.style.AppTheme_CardPayment
    }

    private fun prepareDevModeResult(result: RefundResult) {
        val data = Intent()
        // The original request extras are echoed back so the caller can match the result to its
        // request.
        data.putExtra("RefundsActivity::Result::Request", intent.extras)
        data.putExtra("RefundsActivity::Result::Payload", result)
        setResult(Activity.RESULT_OK, data)
    }

    private fun setDevModeState(state: DevModeCardRefundState) {
        when (state) {
            is DevModeCardRefundState.Initial -> {
                // ignore
            }
            is DevModeCardRefundState.Selection -> {
                onStarting()
            }
            is DevModeCardRefundState.Loading -> {
                onLoading()
            }
            is DevModeCardRefundState.Failed -> {
                onFailed(state)
            }
            is DevModeCardRefundState.Completed -> {
                onCompleted(state)
            }
            is DevModeCardRefundState.Invalid -> {
                onInvalid()
            }
        }
    }

    private fun setupToolBar() {
        val toolbar = findViewById<Toolbar>(R.id.dev_mode_toolbar)
        val title = getString(R.string.dev_mode_card_refund_title)
        with(toolbar) {
            this.title = title
            contentDescription = title
            setNavigationOnClickListener { onBackPressed() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Canceled is the result unless a case completes or fails
        prepareDevModeResult(RefundResult.Canceled())
        super.onCreate(savedInstanceState)
        // The theme is applied before setContentView so that the layout inflates with it.
        setTheme(overrideTheme())
        // The orientation is locked to portrait only when the boolean resource is true.
        if (resources.getBoolean(R.bool.payment_is_portrait_only))
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.dev_mode_card_payment_activity)

        setupToolBar()
        // LiveData delivers its current value when observation begins. After a rotation, the
        // retained state is applied again at this point, and the Initial state is ignored.
        viewModel.state.observe(this, observer)
        // This call moves the state to Selection only on the first start. A retained ViewModel
        // keeps its later state.
        viewModel.onStart()
    }
}
