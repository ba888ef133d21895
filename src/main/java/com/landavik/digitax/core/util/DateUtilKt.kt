/*
 * Shift a Date by whole seconds, minutes, hours or fixed 24-hour days, each reduced to
 * milliseconds through addSeconds.
 */
package com.landavik.digitax.core.util

import java.util.Calendar
import java.util.Date

fun Date.addSeconds(seconds: Long): Date = Date(this.time + 1000 * seconds)
fun Date.addMinutes(minutes: Long): Date = this.addSeconds(60 * minutes)
fun Date.addHours(hours: Long): Date = this.addMinutes(60 * hours)
fun Date.addDays(days: Long): Date = this.addHours(24 * days)

fun now(): Date = Calendar.getInstance().time
