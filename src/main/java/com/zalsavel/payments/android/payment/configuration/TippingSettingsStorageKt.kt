/*
 * Name of the private SharedPreferences file holding the per-user tipping settings.
 */
@file:JvmName("TippingSettingsStorageKt")

package com.zalsavel.payments.android.payment.configuration

internal const val PREF_NAME = "zalsaVel-SDK-Tipping"
