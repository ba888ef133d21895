/*
 * Declares the contract for a component that loads the list of known card readers and publishes
 * the outcome as an observable state. Callers push Action values through action() and read state.
 * Start and Stop are the public commands, and Forget asks to drop one reader by tag. The Internal
 * actions describe outcomes that can feed back into state. The companion factory hides the
 * implementation class and wires it to an events loop, the readers manager and an optional
 * connection availability checker.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderConnectionAvailabilityChecker
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager

internal interface ReadersInfoLoader {
    fun action(action: Action)
    val state: com.torlatro.sdk.commons.state.State<State>

    sealed class Action {
        object Start : Action() {
            override fun toString() = "Start"
        }

        object Stop : Action() {
            override fun toString() = "Stop"
        }

        // Internal actions mostly mirror State variants one to one; ReaderConnectionAvailable has
        // no matching State.
        sealed class Internal : Action() {
            object NoUserProfile : Internal() {
                override fun toString() = "NoUserConfig"
            }

            object Loading : Internal() {
                override fun toString() = "Loading"
            }

            object Empty : Internal() {
                override fun toString() = "Empty"
            }

            /**
             * toString reports only the variant name, so the readers themselves never appear in
             * the string.
             */
            class Readers(val readers: List<CardReaderState>) : Internal() {
                override fun toString() = "Readers"
            }

            object BluetoothDisabled : Internal() {
                override fun toString() = "BluetoothDisabled"
            }

            object ReaderConnectionAvailable : Internal() {
                override fun toString() = "ReaderConnectionAvailable"
            }
        }

        class Forget(val tag: String) : Action() {
            override fun toString() = "Forget[$tag]"
        }
    }

    sealed class State {
        object Initial : State() {
            override fun toString() = "Initial"
        }

        object BluetoothDisabled : State() {
            override fun toString() = "BluetoothDisabled"
        }

        object Loading : State() {
            override fun toString() = "Loading"
        }

        object Empty : State() {
            override fun toString() = "Empty"
        }

        class Readers(val readers: List<CardReaderState>) : State() {
            override fun toString() = "Readers"
        }

        /**
         * Keeps the reader list alongside the tag being forgotten, whereas the Forget action
         * carries only the tag.
         */
        class Forgetting(val tag: String, val readers: List<CardReaderState>) : State() {
            override fun toString() = "Forgetting[$tag]"
        }

        class Failed(val error: Error) : State() {
            override fun toString() = "Failed[$error]"
        }
    }

    enum class Error {
        Cancelled,
        NotAuthenticated
    }

    companion object {
        /**
         * The checker may be null and is passed through unchanged to the implementation.
         */
        internal fun create(
            eventsLoop: EventsLoop,
            readersManager: ReadersManager,
            readerConnectionAvailabilityChecker: ReaderConnectionAvailabilityChecker?,
        ): ReadersInfoLoader {
            return ReadersInfoLoaderImpl(
                eventsLoop,
                readersManager,
                readerConnectionAvailabilityChecker
            )
        }
    }
}
