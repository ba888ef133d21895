/*
 * Holds the tip amount limit and a lazily created logger whose enabled flag is set on creation.
 */
package com.torlatro.sdk.feature.tipping.ui

import com.torlatro.sdk.commons.util.Log

internal const val MAX_TIP_AMOUNT = 999999L

internal val Log.Companion.tippingViewModel by lazy { Log["TippingViewModel"].apply { enabled = true } }
