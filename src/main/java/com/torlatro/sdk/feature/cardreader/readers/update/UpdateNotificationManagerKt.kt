/*
 * Fixed id that reduce passes to manager.notify for the update-success notification.
 */
@file:JvmName("UpdateNotificationManagerKt")

package com.torlatro.sdk.feature.cardreader.readers.update

internal const val NOTIFICATION_SUCCESS_ID = -14125123
