package com.torlatro.sdk.feature.cardreader.payment

/**
 * Exposes an observable reader list state: loading, not initialized, or a list of available
 * readers.
 */
interface AvailableReadersProvider {
    sealed class State {
        object Loading : State()
        class AvailableReaders(val readers: List<AvailableReader>) : State()
        object NotInitialized : State()
    }

    val state: com.torlatro.sdk.commons.state.State<State>
}
