/*
 * Three singleton SDK states; being sealed, a when over them can be exhaustive without an else
 * branch.
 */
package com.torlatro.sdk

sealed class SDKState {
    object STOPPED : SDKState()

    object DELAYED : SDKState()

    object STARTED : SDKState()
}
