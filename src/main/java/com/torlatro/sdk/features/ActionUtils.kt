package com.torlatro.sdk.features

import android.content.Context
import android.content.Intent
import com.torlatro.sdk.ui.TorlatroIntent
import com.torlatro.sdk.ui.TorlatroSDKActivity

/**
 * Intents that start the SDK's screen for an action. The result comes back to
 * onActivityResult, read with torlatroResult(intent).
 */
object ActionUtils {

    /**
     * Refund amount meaning "the whole payment".
     */
    const val FULL_REFUND: Long = -1L

    @JvmStatic
    fun charge(action: Action, context: Context): Intent = intent(action, context)

    @JvmStatic
    fun refund(action: Action, context: Context): Intent = intent(action, context)

    /**
     * May be started from outside an activity, so the SDK's screen gets a task of its own.
     */
    @JvmStatic
    fun show(action: Action, context: Context): Intent =
        intent(action, context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    private fun intent(action: Action, context: Context): Intent =
        Intent(context, TorlatroSDKActivity::class.java).putExtra(TorlatroIntent.TORLATRO_ACTION, action)
}

fun Action.show(context: Context): Intent = ActionUtils.show(this, context)

fun Refund.refund(context: Context): Intent = ActionUtils.refund(this, context)
