/*
 * Opacity fraction for the high-contrast spinner background, scaled to 0–255 when applied.
 */
@file:JvmName("ContrastSpinnerViewKt")

package com.zalsavel.payments.android.ui.view

internal const val SPINNER_BG_ALPHA = 0.2f
