/*
 * Shared logging constants: a tag value and the default logcat-backed strategy.
 */
package com.torlatro.sdk.commons.util

const val TAG = "ZTL"
val DEFAULT_LOG_STRATEGY = LogcatStrategy()
