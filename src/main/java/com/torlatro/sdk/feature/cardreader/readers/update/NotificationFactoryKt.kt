/*
 * Gathers the constants and version-guarded Notification.Builder helpers used by
 * NotificationFactoryImpl. Each helper returns the builder so calls can chain.
 */
@file:JvmName("NotificationFactoryKt")

package com.torlatro.sdk.feature.cardreader.readers.update

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Notification
import android.content.Context
import android.os.Build
import androidx.core.content.ContextCompat
import com.torlatro.sdk.feature.cardreader.readers.R
import com.torlatro.sdk.meta.AndroidVersion
import com.torlatro.sdk.meta.PlatformInfo

/**
 * This must match between createChannel and createNotificationBuilderCompat, or Oreo-and-later
 * notifications attach to a channel that was never created.
 */
internal const val CHANNEL_ID: String = "zalsaVel-Reader-Update-Channel-Id"
internal const val NOTIFICATION_TAG: String = "zalsaVel-Reader-Update-Tag"
/**
 * These class names are checked at runtime with resolveActivity, so a name that does not resolve
 * removes the tap action.
 */
internal const val CARD_READER_ACTIVITY = "com.torlatro.sdk.feature.cardreader.ui.readers.CardReadersActivity"
internal const val CARD_READER_TOUCH_ACTIVITY = "com.zalsavel.android.sdk.payment.settings.ActivityTouchReaderInfoSettings"

@Suppress("DEPRECATION")
@TargetApi(Build.VERSION_CODES.O)
@SuppressLint("NewApi")
internal fun Context.createNotificationBuilderCompat(
    platformInfo: PlatformInfo
): Notification.Builder = if (platformInfo.isVersionAtLeast(AndroidVersion.Oreo)) {
    Notification.Builder(this, CHANNEL_ID)
} else {
    Notification.Builder(this)
}

@Suppress("DEPRECATION")
internal fun Notification.Builder.setColorCompat(context: Context): Notification.Builder {
    setColor(ContextCompat.getColor(context, R.color.borderAction))

    return this
}

@Suppress("SameParameterValue")
@TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
@SuppressLint("NewApi")
internal fun Notification.Builder.setSortKeyCompat(key: String, platformInfo: PlatformInfo): Notification.Builder =
    if (platformInfo.isVersionAtLeast(AndroidVersion.KitKatWatch)) {
        setSortKey(key)
    } else {
        this
    }
