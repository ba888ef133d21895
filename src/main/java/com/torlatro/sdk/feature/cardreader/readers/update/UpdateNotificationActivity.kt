/*
 * Acts as an invisible trampoline opened from the update notification. newIntent packs a settings
 * intent and an app launch intent as extras, and onCreate starts them and finishes at once. When
 * this activity is the task root, the launch intent goes beneath settings so that Back returns
 * into the app.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

import android.app.Activity
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.os.Bundle

class UpdateNotificationActivity : Activity() {

    companion object {
        fun newIntent(
            context: Context,
            settingsIntent: Intent,
            launchIntent: Intent
        ) = Intent(context, UpdateNotificationActivity::class.java).apply {
            putExtra(EXTRA_SETTINGS_INTENT, settingsIntent)
            putExtra(EXTRA_LAUNCH_INTENT, launchIntent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // SINGLE_TOP together with CLEAR_TOP reuses a settings activity already in the task and
        // clears the activities above it.
        val settingsIntent = intent.getParcelableExtra<Intent>(EXTRA_SETTINGS_INTENT)
            .also { it?.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP) }
            ?.also { it?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) }

        val launchIntent = intent.getParcelableExtra<Intent>(EXTRA_LAUNCH_INTENT)
            ?.also { it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP) }

        if (isTaskRoot) {
            TaskStackBuilder
                .create(this)
                .addNextIntent(launchIntent)
                .addNextIntent(settingsIntent)
                .apply { startActivities(intents) }
        } else {
            startActivity(settingsIntent)
        }

        finish()
    }

}
