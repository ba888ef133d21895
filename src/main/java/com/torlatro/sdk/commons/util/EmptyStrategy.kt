/*
 * A logging strategy that drops every message, priority and error it receives.
 */
package com.torlatro.sdk.commons.util

internal class EmptyStrategy : Log.Strategy {
    override fun log(priority: Log.Priority, tag: String, message: String, error: Throwable?) = Unit
}
