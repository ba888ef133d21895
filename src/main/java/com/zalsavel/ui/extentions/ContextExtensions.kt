package com.zalsavel.ui.extentions

import android.content.Context

/**
 * Call form of [isScreenReaderOn].
 */
fun Context.isScreenReaderOn(): Boolean = isScreenReaderOn
