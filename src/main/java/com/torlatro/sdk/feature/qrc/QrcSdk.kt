/*
 * Adds a single lazily created EventsLoop named "Qrc" for QRC work.
 */
package com.torlatro.sdk.feature.qrc

import com.torlatro.sdk.commons.thread.EventsLoop

val EventsLoop.Companion.Qrc by lazy { EventsLoop.create("Qrc") }
