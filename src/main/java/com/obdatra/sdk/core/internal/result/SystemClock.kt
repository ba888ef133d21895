/*
 * Wraps one java.util.Date as an immutable-reference result value.
 */
package com.obdatra.sdk.core.internal.result

import java.util.Date

/**
 * Equality and hashCode come from the wrapped Date's millisecond value.
 */
data class SystemClock(val date: Date)
