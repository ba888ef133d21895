/*
 * Defines the key under which the guideline percent is stored in transition values.
 */
@file:JvmName("ChangeGuideLinePercentTransitionKt")

package com.torlatro.sdk.feature.cardreader.ui.util

internal const val PROP_NAME_PERCENT = "zalsavel:transition:changeguideline:percent"
