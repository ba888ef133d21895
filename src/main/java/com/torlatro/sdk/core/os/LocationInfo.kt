package com.torlatro.sdk.core.os

import com.torlatro.sdk.commons.state.State as StateContainer

interface LocationInfo {

    /**
     * The latest fix seen, or an empty [LocationData] when none is known yet.
     */
    val lastKnown: LocationData

    val state: StateContainer<State>

    sealed class State {
        /** Location permission is granted and a location provider is on. */
        object Enabled : State()

        /** The app may not read the location. */
        object Denied : State()

        /** Reading is allowed but every location provider is off. */
        object Disabled : State()
    }
}
