/*
 * Runs a developer-mode refund flow inside a toolbar screen, driven by the state of an
 * activity-scoped view model. The Selection and Loading states swap the child fragment. The
 * Completed, Failed and Invalid states end the flow through sdkViewModel.finish, and subclasses
 * build the success and failure results. When the view is created, it sets up the toolbar, then
 * subscribes to state, and only then starts the view model.
 */
package com.torlatro.sdk.feature.qrc.devmode.refund

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.feature.qrc.QrcAction
import com.torlatro.sdk.feature.qrc.R
import com.torlatro.sdk.feature.qrc.ui.refund.QrcRefundLoadingFragment
import com.torlatro.sdk.ui.TorlatroFragment
import com.torlatro.sdk.ui.TorlatroResult

abstract class DevModeQrcRefundContainer : TorlatroFragment() {
    private var fragmentTag: String? = null

    private lateinit var toolbar: Toolbar

    /**
     * If the SDK action is not a QrcRefund, the cast yields null and this throws. It is first read
     * when the view model factory needs the refund reference and amount.
     */
    private val action: QrcAction.QrcRefund by lazy {
        sdkViewModel.action as? QrcAction.QrcRefund
        ?: throw IllegalArgumentException("The Action must be of type QrcRefund")
    }

    /**
     * The instance is scoped to the activity, so child fragments get this same instance.
     */
    private val viewModel: DevModeQrcRefundViewModel by activityViewModels {
        DevModeQrcRefundViewModel.Factory(action.refundReference, action.amount)
    }

    private val observer = Observer<DevModeQrcRefundState> { state ->
        setDevModeState(state)
    }

    private fun navigateTo(fragment: Fragment) {
        // Skips the swap if that fragment class is already shown, so repeated Loading states do
        // not rebuild the loading screen.
        if (fragmentTag == fragment::class.java.simpleName) return
        // The tag is updated only once the transaction commits. State loss is allowed so that a
        // late state change still swaps the child.
        childFragmentManager.beginTransaction()
            .replace(R.id.refund_child_container, fragment)
            .runOnCommit { fragmentTag = fragment::class.java.simpleName }
            .commitNowAllowingStateLoss()
    }

    private fun onCompleted(state: DevModeQrcRefundState.Completed) {
        sdkViewModel.finish(successResult(state))
    }

    private fun onFailed(state: DevModeQrcRefundState.Failed) {
        sdkViewModel.finish(failedResult(state))
    }

    private fun onInvalid() {
        sdkViewModel.finish()
    }

    private fun onLoading() {
        navigateTo(QrcRefundLoadingFragment())
    }

    private fun onStarting() {
        navigateTo(DevModeQrcRefundSelectionFragment())
    }

    abstract fun successResult(state: DevModeQrcRefundState.Completed): TorlatroResult

    abstract fun failedResult(state: DevModeQrcRefundState.Failed): TorlatroResult

    private fun setDevModeState(state: DevModeQrcRefundState) {
        when (state) {
            // Initial has no screen; nothing happens until the view model moves on.
            DevModeQrcRefundState.Initial -> Unit
            DevModeQrcRefundState.Selection -> onStarting()
            DevModeQrcRefundState.Loading -> onLoading()
            is DevModeQrcRefundState.Failed -> onFailed(state)
            is DevModeQrcRefundState.Completed -> onCompleted(state)
            DevModeQrcRefundState.Invalid -> onInvalid()
        }
    }

    private fun setupToolBar(view: View) {
        toolbar = view.findViewById(R.id.toolbar)
        toolbar.title = getString(R.string.dev_mode_qrc_refund_title)
        toolbar.setNavigationOnClickListener { activity?.onBackPressed() }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dev_mode_qrc_refund_activity, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolBar(view)

        // The observer is registered before onStart, so the state that onStart sets reaches this
        // fragment.
        viewModel.state.observe(viewLifecycleOwner, observer)
        viewModel.onStart()
    }
}
