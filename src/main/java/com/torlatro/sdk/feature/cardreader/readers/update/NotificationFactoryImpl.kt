/*
 * Builds the notifications shown during a reader update. All of them share a low-priority base, an
 * icon, a colour and an optional tap action, and each stage adds its own title, text and progress
 * bar. The channel is ensured when the factory is constructed, so it exists before any
 * notification built on CHANNEL_ID is posted. create wraps each finished Notification in a
 * NotificationBuilderImpl.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import com.torlatro.sdk.feature.cardreader.readers.R
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1.DatecsReaderTouchV1Info
import com.torlatro.sdk.meta.AndroidVersion
import com.torlatro.sdk.meta.PlatformInfo

class NotificationFactoryImpl(
    private val context: Context,
    private val touchV1Info: DatecsReaderTouchV1Info,
    private val platformInfo: PlatformInfo
) : NotificationFactory {

    init {
        // This must run before any notification is built, because from Oreo on, builders attach to
        // CHANNEL_ID.
        createChannel()
    }

    override fun create(type: NotificationFactory.Type): NotificationBuilder {
        val notification = when (type) {
            is NotificationFactory.Type.ReaderUpdating -> createProgressNotification(type.progress)
            is NotificationFactory.Type.ReaderBooting -> createRebootNotification()
            is NotificationFactory.Type.UpdateSuccess -> createSuccessNotification()
        }

        return NotificationBuilderImpl(notification)
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun createChannel() {
        // Channels only exist from Oreo on, so older devices skip this step.
        if (!platformInfo.isVersionAtLeast(AndroidVersion.Oreo)) {
            return
        }

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // An existing channel is left as it is, so constructing the factory again creates nothing
        // new.
        if (notificationManager.getNotificationChannel(CHANNEL_ID) != null) {
            return
        }

        NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.reader_update_notification_info_channel), NotificationManager.IMPORTANCE_LOW
        ).apply {
            setShowBadge(false)
        }.let {
            notificationManager.createNotificationChannel(it)
        }
    }

    /**
     * The shared settings are applied first and the stage lambda runs after them, so a stage can
     * override any shared setting before build.
     */
    private fun createNotification(function: Notification.Builder.() -> Unit): Notification = context.createNotificationBuilderCompat(platformInfo).run {
        setPriority(Notification.PRIORITY_LOW)
        setSmallIcon(R.drawable.reader_update_notification_icon)
        setColorCompat(context)
        setContentIntent(createPendingIntent())
        function()
        build()
    }

    private fun createPendingIntent(): PendingIntent? {
        val intent = Intent()

        // The tap target is the touch settings screen on touch hardware and the card readers
        // screen on other hardware.
        intent.component = ComponentName(
            context.applicationContext,
            if (touchV1Info.isDatecsReaderTouchHardware) CARD_READER_TOUCH_ACTIVITY else CARD_READER_ACTIVITY
        )

        val canOpen = context.packageManager.resolveActivity(intent, 0) != null
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)

        // A tap action is attached only if that screen resolves and the app has a launch intent.
        // Otherwise the result is null and the notification does nothing when tapped.
        return if (canOpen && launchIntent != null) {
            UpdateNotificationActivity.newIntent(context, intent, launchIntent)
                .apply { addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP) }
                .let {
                    // Android 12 and later require an explicit mutability flag, so FLAG_IMMUTABLE
                    // is set there. Request code 0 makes every notification share the same
                    // PendingIntent slot.
                    val immutableFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0
                    PendingIntent.getActivity(context, 0, it, immutableFlag, null)
                }
        } else {
            null
        }
    }

    private fun createProgressNotification(progress: Int): Notification = createNotification {
        setContentTitle(context.getString(R.string.reader_update_notification_title_progress))
        setContentText(context.getString(R.string.reader_update_notification_percentage, progress))
        // The bar runs from 0 to 100, so progress 40 fills 40 percent of it. The value is not
        // clamped.
        setProgress(100, progress, false)
        setSortKeyCompat(NOTIFICATION_TAG, platformInfo)
        // Marked ongoing and not auto-cancelled, so the user cannot dismiss it during the update.
        setAutoCancel(false)
        setOngoing(true)
    }

    private fun createRebootNotification(): Notification = createNotification {
        setContentTitle(context.getString(R.string.reader_update_notification_title_progress))
        setContentText(context.getString(R.string.reader_update_notification_reader_restarting))
        // The bar is indeterminate here, so the value 50 does not show as a fill level.
        setProgress(100, 50, true)
        setSortKeyCompat(NOTIFICATION_TAG, platformInfo)
        setAutoCancel(false)
        setOngoing(true)
    }

    private fun createSuccessNotification(): Notification = createNotification {
        setContentTitle(context.getString(R.string.reader_update_done_title))
        setContentText(context.getString(R.string.reader_update_notification_description_done))
        // Tapping this one dismisses it, and it is no longer ongoing.
        setAutoCancel(true)
        setOngoing(false)
    }

    /**
     * Holds one prebuilt Notification and returns that same instance on every build call.
     */
    class NotificationBuilderImpl(private val notification: Notification) : NotificationBuilder {

        override fun build(): Notification = notification

    }
}
