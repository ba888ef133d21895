/*
 * Defines the contract for choosing a card reader model, where callers send Actions and watch a
 * State that is Initial, Loading, SelectModel, Done or Failed. Internal actions carry results from
 * loading the config and from scanning back into the picker, and only this module can construct
 * them. create builds ReaderModelPickerImpl with one scanner each for DatecsV2 and DatecsV3. It
 * also passes a provider that keeps the PAIRING_SUPPORTED_MODELS entries matching an identifier in
 * the user config's supportedReaders.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

interface ReaderModelPicker {
    val state: com.torlatro.sdk.commons.state.State<State>

    fun action(action: Action)

    sealed class State {
        object Initial : State() {
            override fun toString() = "Initial"
        }

        object Loading : State() {
            override fun toString() = "Loading"
        }

        // toString shows only the number of models, for example "SelectModel[2]" for two choices.
        class SelectModel(val availableModels: List<AvailableModel>) : State() {
            override fun toString() = "SelectModel[${availableModels.size}]"
        }

        // toString leaves out selectionSkipped, so two Done values that differ only in that flag
        // log the same way.
        class Done(val model: ReaderModel, val selectionSkipped: Boolean) : State() {
            override fun toString() = "Done[$model]"
        }

        class Failed(val error: Error) : State() {
            override fun toString() = "Failed[$error]"
        }
    }

    enum class Error {
        Cancelled, NoAvailableModel, NotAuthenticated
    }

    sealed class Action {
        object Start : Action() {
            override fun toString() = "Start"
        }

        object Stop : Action() {
            override fun toString() = "Stop"
        }

        class Select(val model: ReaderModel) : Action() {
            override fun toString() = "Select[${model}]"
        }

        /**
         * Internal actions are visible only inside this module, so outside callers can send only
         * Start, Stop and Select.
         */
        internal sealed class Internal : Action() {
            object NoUserConfig : Internal() {
                override fun toString() = "NoUserConfig"
            }

            object NoAvailableModels : Internal() {
                override fun toString() = "NoAvailableModels"
            }

            class AvailableModels(
                val availableModels: List<ReaderModel>
            ) : Internal() {
                override fun toString() = "AvailableModels"
            }

            /**
             * toString leaves out both the model and the device list.
             */
            class Detected(val readerModel: ReaderModel, val detected: List<Device>) : Internal() {
                override fun toString() = "Detected"
            }
        }
    }

    companion object {
        internal fun create(
            userConfig: com.torlatro.sdk.commons.state.State<UserConfig>,
            eventsLoop: EventsLoop,
            v3ReaderBetaFlagManager: V3ReaderBetaFlagManager,
            readerScannerFactory: (ReaderModel) -> ReaderScanner
        ): ReaderModelPicker {
            // Both scanners share the same events loop and scanner factory and differ only in
            // their model.
            val readerModelPickerScanners = listOf(
                ReaderModelPickerScannerImpl(ReaderModel.DatecsV2, eventsLoop, readerScannerFactory),
                ReaderModelPickerScannerImpl(ReaderModel.DatecsV3, eventsLoop, readerScannerFactory)
            )

            return ReaderModelPickerImpl(
                supportedModelsProvider = { config ->
                    PAIRING_SUPPORTED_MODELS.filter { model ->
                        config.supportedReaders.any { main ->
                            model.hasIdentifier(main)
                        }
                    }
                },
                userConfig = userConfig,
                eventsLoop = eventsLoop,
                scanners = readerModelPickerScanners,
                v3ReaderBetaFlagManager = v3ReaderBetaFlagManager
            )
        }
    }
}
