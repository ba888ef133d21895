/*
 * Helpers that test a user config for a named feature. Beta features and features are checked in
 * separate lists.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.android.entities.UserConfig

const val FEATURE_NCB_FOR_DEBIT_CREDIT = "Android-debit-credit"

fun UserConfig.hasBetaFeature(feature: String) = userInfo.betaFeatures.contains(feature)

fun UserConfig.hasFeature(feature: String) = userInfo.features.contains(feature)
