@file:JvmName("AudioUtilsKt")

package com.zalsavel.payments.android.ui.util

import com.zalsavel.android.commons.util.Log

/**
 * Shared logger for this package, created on first use.
 */
internal val log: Log by lazy { Log.get("MediaPlayer") }
