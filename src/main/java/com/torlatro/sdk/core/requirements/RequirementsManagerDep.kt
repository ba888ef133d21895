package com.torlatro.sdk.core.requirements

/**
 * Exposes whether the requirements are granted or which of them are denied
 */
public interface RequirementsManagerDep {

    public sealed class State {
        public object Granted : State()
        /**
         * The internal constructor means only this module can build Denied; callers only read it.
         */
        public class Denied internal constructor(public val requirements: List<RequirementDep>) :
            State()
    }

    /**
     * An empty companion lets extension members be declared on the interface name.
     */
    public companion object {}

    public val state: com.torlatro.sdk.commons.state.State<State>
}
