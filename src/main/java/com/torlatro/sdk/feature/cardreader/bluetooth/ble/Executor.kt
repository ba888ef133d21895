/*
 * Function type that takes a task and runs it in its own way.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.ble

internal typealias Executor = (() -> Unit) -> Unit
