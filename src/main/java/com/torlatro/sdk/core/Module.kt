/*
 * Lifecycle hooks for a module; start and stop do nothing by default.
 */
package com.torlatro.sdk.core

interface Module {

    fun start() {
    }

    fun stop() {
    }
}
