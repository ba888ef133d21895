/*
 * Declares file-private constants for a one-second reconnect delay and a reconnect task name
 * prefix.
 */
@file:JvmName("CardReaderStateObserverKt")

package com.torlatro.sdk.feature.cardreader.readers.manager

private const val RECONNECT_TIMEOUT_SEC = 1L
private const val RECONNECT_TIMEOUT_TASK = "reconnect-task-"
