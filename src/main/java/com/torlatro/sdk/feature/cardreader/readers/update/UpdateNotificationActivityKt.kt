/*
 * Extra keys under which newIntent stores the two intents and onCreate reads them back.
 */
@file:JvmName("UpdateNotificationActivityKt")

package com.torlatro.sdk.feature.cardreader.readers.update

internal const val EXTRA_SETTINGS_INTENT = "EXTRA_SETTINGS_INTENT"
internal const val EXTRA_LAUNCH_INTENT = "EXTRA_LAUNCH_INTENT"
