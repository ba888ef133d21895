/*
 * Names the SharedPreferences file that holds the tipping settings.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

internal const val PREF_NAME = "zalsaVel-SDK-Tipping"
