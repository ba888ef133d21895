/*
 * Provides lazily created shared instances, a logger tagged ReadersManager and two named event
 * loops, readers-manager and readers-transport, each built on first access.
 */
@file:JvmName("ReadersManagerKt")

package com.torlatro.sdk.feature.cardreader.readers.manager

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log

internal val Log.Companion.ReadersManager by lazy { Log.get("ReadersManager") }

internal val EventsLoop.Companion.readers by lazy { EventsLoop.create("readers-manager") }

internal val EventsLoop.Companion.transport by lazy { EventsLoop.create("readers-transport") }
