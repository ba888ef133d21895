/*
 * Adds a lifecycle observer that waits for ON_DESTROY, detaches itself, then runs the given block.
 */
package com.torlatro.sdk.feature.qrc.ui.observer

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * Runs the block once, when the lifecycle is destroyed.
 */
fun Lifecycle.onDestroyed(block: () -> Unit) {
    addObserver(object : LifecycleEventObserver {
        override fun onStateChanged(source: androidx.lifecycle.LifecycleOwner, event: Lifecycle.Event) {
            if (event == Lifecycle.Event.ON_DESTROY) {
                // The observer detaches before the block runs, so the lifecycle no longer holds it
                // or the block afterwards.
                removeObserver(this)
                block()
            }
        }
    })
}
