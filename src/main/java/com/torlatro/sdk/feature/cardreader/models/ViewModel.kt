/*
 * Contract pairing a readable State<S> with an intent(I) input.
 */
package com.torlatro.sdk.feature.cardreader.models

import com.torlatro.sdk.commons.state.State

public interface ViewModel<S, I> {
    public val state: State<S>

    public fun intent(intent: I)
}
