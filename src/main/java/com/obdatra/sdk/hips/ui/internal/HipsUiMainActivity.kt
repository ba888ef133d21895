/*
 * Hosts the SDK's UI screens in one activity. onCreate reads an integer navigation target from the
 * launching intent. The matching navigate method then pulls the request object stored under
 * REQUEST_KEY and installs the navigation graph, passing the request and the target as start
 * arguments. An unknown or missing target, or any IllegalStateException raised while navigating,
 * closes the activity without setting a result; only the payment path reports a failure back
 * through RESULT_KEY.
 */
package com.obdatra.sdk.hips.ui.internal

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.navigation.Navigation
import androidx.navigation.findNavController
import com.obdatra.sdk.core.internal.model.HipsException
import com.obdatra.sdk.core.internal.result.HipsUiLoyaltyCardRead
import com.obdatra.sdk.core.internal.result.HipsUiSettings
import com.obdatra.sdk.core.internal.result.HipsUiTransaction
import com.obdatra.sdk.core.internal.types.HipsDeclineErrorCode
import com.obdatra.sdk.hips.ui.R
import com.rollbar.android.Rollbar

internal class HipsUiMainActivity : AppCompatActivity() {
    val logger by lazy { HipsSdkUi.instance.logger }

    /**
     * Extra keys for the launching and result intents, plus the target codes that onCreate
     * compares with the integer under NAVIGATION_KEY; any other code makes onCreate finish the
     * activity.
     */
    companion object {
        const val NAVIGATION_KEY = "com.obdatra.sdk.hips.ui.internal:navigation"
        const val REQUEST_KEY = "com.obdatra.sdk.hips.ui.internal:request"
        const val RESULT_KEY = "com.obdatra.sdk.hips.ui.internal:result"

        const val NAVIGATION_TARGET_PAYMENT = 1001
        const val NAVIGATION_TARGET_SETTINGS = 2002
        const val NAVIGATION_TARGET_IN_PROGRESS = 3003
        const val NAVIGATION_TARGET_LOYALTY_CARD_READ = 4004
        const val NAVIGATION_TARGET_SETTINGS_DIALOG = 5005
    }

    /**
     * Unlike the other navigate methods, this one does not pass a missing request on: it returns a
     * TECHNICAL_ERROR failure and stops before any graph is set.
     */
    fun navigateToPayment(intent: Intent, navigationTarget: Int) {
        // Get transactionRequest bundle
        val transactionRequest =
            intent.extras?.get(REQUEST_KEY) as HipsUiTransaction.Request? ?: run {
                val failedResult =
                    HipsUiTransaction.Result.Failed(
                        HipsException(
                            HipsDeclineErrorCode.TECHNICAL_ERROR,
                            "HipsUiMainActivity onCreate: Could not find " +
                                "HipsUiTransaction.Request bundle",
                        ),
                    )
                // The failure is sent with RESULT_OK, so the caller has to read the outcome from
                // the RESULT_KEY extra, not from the result code.
                setResult(
                    RESULT_OK,
                    Intent().apply {
                        putExtras(bundleOf(RESULT_KEY to failedResult))
                    },
                )
                finish()
                // Leaves the method so that setGraph never runs on an activity that is already
                // finishing.
                return
            }

        // The bundle becomes the arguments of the graph's start destination, carrying both the
        // request and the target code that was matched in onCreate.
        findNavController(R.id.navHostFragment).setGraph(
            R.navigation.hips_sdk_ui_nav_graph,
            bundleOf(
                REQUEST_KEY to transactionRequest,
                NAVIGATION_KEY to navigationTarget,
            ),
        )
    }

    /**
     * When the extra is absent the request is null, and it is put into the graph arguments as
     * null; the same holds for the in-progress and loyalty card read paths.
     */
    fun navigateToSettingsMenu(
        intent: Intent,
        navigationTarget: Int,
    ) {
        // Get settings request bundle
        val settingsRequest = intent.extras?.get(REQUEST_KEY) as HipsUiSettings.Request.Menu?
        findNavController(R.id.navHostFragment).setGraph(
            R.navigation.hips_sdk_ui_nav_graph,
            bundleOf(
                REQUEST_KEY to settingsRequest,
                NAVIGATION_KEY to navigationTarget,
            ),
        )
    }

    fun navigateToInProgress(
        intent: Intent,
        navigationTarget: Int,
    ) {
        // Get transactionRequest bundle
        val transactionRequest = intent.extras?.get(REQUEST_KEY) as HipsUiTransaction.Request?
        findNavController(R.id.navHostFragment).setGraph(
            R.navigation.hips_sdk_ui_nav_graph,
            bundleOf(
                REQUEST_KEY to transactionRequest,
                NAVIGATION_KEY to navigationTarget,
            ),
        )
    }

    fun navigateToLoyaltyCardRead(
        intent: Intent,
        navigationTarget: Int,
    ) {
        // Get loyalty card read request bundle
        val loyaltyCardReadRequest = intent.extras?.get(REQUEST_KEY) as HipsUiLoyaltyCardRead.Request?

        findNavController(R.id.navHostFragment).setGraph(
            R.navigation.hips_sdk_ui_nav_graph,
            bundleOf(
                REQUEST_KEY to loyaltyCardReadRequest,
                NAVIGATION_KEY to navigationTarget,
            ),
        )
    }

    /**
     * Casts to HipsUiSettings rather than to the Menu request type used by navigateToSettingsMenu,
     * so any HipsUiSettings value under REQUEST_KEY is accepted.
     */
    fun navigateToSettingsDialog(
        intent: Intent,
        navigationTarget: Int,
    ) {
        // Get settings request bundle
        val settingsDialogRequest = intent.extras?.get(REQUEST_KEY) as HipsUiSettings?
        findNavController(R.id.navHostFragment).setGraph(
            R.navigation.hips_sdk_ui_nav_graph,
            bundleOf(
                REQUEST_KEY to settingsDialogRequest,
                NAVIGATION_KEY to navigationTarget,
            ),
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        logger.log("HipsUiMainActivity", "onCreate")

        Rollbar.init(this)

        // Must come before any navigate call, because navHostFragment is part of this layout and
        // findNavController needs it.
        setContentView(R.layout.activity_hips_sdk_ui_main)

        var navigationTarget: Int? = null
        try {
            // Get navigation target
            navigationTarget = intent?.extras?.getInt(NAVIGATION_KEY)
            when (navigationTarget) {
                NAVIGATION_TARGET_PAYMENT -> {
                    // The !! cannot fail here, because this branch only matches a non-null
                    // constant.
                    navigateToPayment(intent, navigationTarget!!)
                }
                NAVIGATION_TARGET_SETTINGS -> {
                    navigateToSettingsMenu(intent, navigationTarget!!)
                }
                NAVIGATION_TARGET_IN_PROGRESS -> {
                    navigateToInProgress(intent, navigationTarget!!)
                }
                NAVIGATION_TARGET_LOYALTY_CARD_READ -> {
                    navigateToLoyaltyCardRead(intent, navigationTarget!!)
                }
                NAVIGATION_TARGET_SETTINGS_DIALOG -> {
                    navigateToSettingsDialog(intent, navigationTarget!!)
                }
                else -> {
                    logger.log("HipsUiMainActivity", "No navigation target found for $navigationTarget")
                    finish()
                }
            }
        } catch (e: IllegalStateException) {
            // Navigation lookup and graph setup can throw IllegalStateException, for example when
            // no NavController is found; the activity logs whichever target was read and closes
            // instead of crashing.
            logger.log(
                "HipsUiMainActivity",
                "No navigation target found for $navigationTarget",
            )
            finish()
        }
    }

    /**
     * Sends the toolbar Up action to the back stack of navHostFragment.
     */
    override fun onSupportNavigateUp(): Boolean = Navigation.findNavController(this, R.id.navHostFragment).navigateUp()
}
