/*
 * Runs the SDK activity from TorlatroViewModel. onCreate first checks that the SDK is configured
 * and that the action is usable; each failed check sets an error result and finishes before any
 * observer is attached. After the checks it wires the requirements result, the screens, the result
 * and completion to the view model, then starts the flow. The view model survives configuration
 * changes. Its isConfigurationChanged flag is set in onDestroy and cleared at the end of onCreate,
 * and it tells a configuration change apart from other restarts that carry saved state.
 */
package com.torlatro.sdk.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.widget.FrameLayout
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.torlatro.sdk.R
import com.torlatro.sdk.TorlatroSDKImpl
import com.torlatro.sdk.core.error.TorlatroSDKError
import com.torlatro.sdk.core.error.TorlatroSDKFailureReason
import com.torlatro.sdk.core.requirements.RequirementsFragment
import com.torlatro.sdk.features.Action

/**
 * The action in the intent that started [activity], if any.
 */
fun getAction(activity: Activity): Action? =
    activity.intent?.getParcelableExtra(TorlatroIntent.TORLATRO_ACTION)

/**
 * Hosts the flow of one action: first the requirements screen, then the feature's screen. The
 * flow's result goes back to the starter under [TorlatroIntent.TORLATRO_RESULT].
 */
class TorlatroSDKActivity : AppCompatActivity() {

    // Created lazily on first use; in onCreate that comes only after the SDK is known to be
    // configured and the intent is known to hold an action.
    private val viewModel: TorlatroViewModel by viewModels { TorlatroViewModel.Factory(intent) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The container is built in code, with the id that the fragment transactions below replace
        // into.
        setContentView(FrameLayout(this).apply { id = R.id.torlatro_sdk_container })

        if (!TorlatroSDKImpl.configured) {
            fail(TorlatroSDKFailureReason.NotInitialized)
            return
        }
        // Checked in order with short-circuiting: the action must be present before
        // viewModel.action is read, and its feature must exist before the view model's own checks
        // run.
        if (getAction(this) == null || TorlatroSDKImpl.features[viewModel.action.featureId] == null ||
            viewModel.action.validate().isFailure || !viewModel.isActionValid()
        ) {
            fail(TorlatroSDKFailureReason.InvalidAction)
            return
        }
        // The view model decides; when it answers false, the orientation is left as it was.
        if (viewModel.shouldLockToPortrait(true)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // Registered with this activity as lifecycle owner, so a result is delivered only while
        // the activity is started; any code other than granted cancels the flow.
        supportFragmentManager.setFragmentResultListener(RequirementsFragment.RESULT_TAG, this) { _, bundle ->
            when (bundle.getInt(RequirementsFragment.RESULT_EXTRA_CODE)) {
                RequirementsFragment.RESULT_CODE_GRANTED -> viewModel.start()
                else -> viewModel.finish(TorlatroResult.Cancelled)
            }
        }
        // A null screen is ignored.
        viewModel.views.observe(this) { view ->
            view ?: return@observe
            // After a configuration change the restored screen is already there.
            if (supportFragmentManager.findFragmentById(R.id.torlatro_sdk_container)?.javaClass == view.fragment.javaClass) {
                return@observe
            }
            // commitAllowingStateLoss lets a screen change that arrives after state is saved go
            // through instead of throwing, though that change may then not be restored.
            supportFragmentManager.beginTransaction()
                .replace(R.id.torlatro_sdk_container, view.fragment)
                .commitAllowingStateLoss()
        }
        // Each new result replaces the previous one; RESULT_OK is sent for errors and
        // cancellations too, so callers must read the result extra.
        viewModel.result.observe(this) { result ->
            setResult(RESULT_OK, Intent().putExtra(TorlatroIntent.TORLATRO_RESULT, result))
        }
        // Only a true value finishes the activity; false is ignored.
        viewModel.done.observe(this) { done ->
            if (done) finish()
        }

        // A fresh start runs the requirements step, whose outcome arrives through the fragment
        // result listener above.
        if (savedInstanceState == null) {
            viewModel.requirements()
        } else if (!viewModel.isConfigurationChanged) {
            // Recreated by the system after the flow was lost: the flow cannot go on.
            viewModel.reportUnexpectedActivityFinish(TorlatroSDKFailureReason.ActivityRecreated)
            viewModel.finish(TorlatroSDKError(TorlatroSDKFailureReason.ActivityRecreated))
        }
        // Cleared after every onCreate, so only the next onDestroy during a configuration change
        // can set it again.
        viewModel.isConfigurationChanged = false
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Another information action replaces this flow.
        if (viewModel.shouldHandleNewIntent(intent)) {
            // Finishing before starting hands the new intent to a new activity instance, which
            // builds its own view model and action from that intent.
            finish()
            startActivity(intent)
        }
    }

    override fun onDestroy() {
        // Set before super.onDestroy; the view model outlives the change and carries the flag to
        // the next onCreate.
        if (isChangingConfigurations) viewModel.isConfigurationChanged = true
        super.onDestroy()
    }

    private fun fail(reason: TorlatroSDKFailureReason) {
        // Runs before any observer is wired; the error travels inside the result extra under
        // RESULT_OK.
        setResult(RESULT_OK, Intent().putExtra(TorlatroIntent.TORLATRO_RESULT, TorlatroSDKError(reason)))
        finish()
    }
}
