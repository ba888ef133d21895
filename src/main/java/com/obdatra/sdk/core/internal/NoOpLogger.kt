/*
 * Logger whose log call discards every message and throwable it receives.
 */
package com.obdatra.sdk.core.internal

class NoOpLogger @JvmOverloads constructor(defaultTag: String = "HipsSdk") : Logger {
    override fun log(tag: String?, message: String, throwable: Throwable?) {

    }
}
