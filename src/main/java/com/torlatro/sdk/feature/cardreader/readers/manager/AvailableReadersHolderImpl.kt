/*
 * Turns ReadersManager states into the list of readers offered for payment. map runs reduce inside
 * the state's update. reduce maps Initial and Paused to NotInitialized, NoUserProfile and Loading
 * to Loading, Empty to an empty list, and HasReaders to a filtered list. That list starts from the
 * manager's reader states and drops DatecsV3 readers unless the beta flag is on for the user. It
 * also drops readers that are disconnected and disabled, and readers busy in a transaction. Each
 * remaining state is then paired with the Reader of its observer.
 */
package com.torlatro.sdk.feature.cardreader.readers.manager

import androidx.annotation.VisibleForTesting
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.feature.cardreader.payment.AvailableReader
import com.torlatro.sdk.feature.cardreader.payment.AvailableReadersProvider
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderBatteryState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.pairing.V3ReaderBetaFlagManager

internal class AvailableReadersHolderImpl(
    private val v3ReaderBetaFlagManager: V3ReaderBetaFlagManager
) : AvailableReadersHolder {

    /**
     * Holds Loading until the first call to map replaces it.
     */
    override val state: MutableState<AvailableReadersProvider.State> =
        MutableState.create(AvailableReadersProvider.State.Loading)

    override fun map(state: ReadersManager.State) {
        this.state.update { reduce(it, state) }
    }

    @VisibleForTesting
    internal fun reduce(current: AvailableReadersProvider.State, managerState: ReadersManager.State): AvailableReadersProvider.State =
        when (managerState) {
            is ReadersManager.State.HasReaders -> {
                AvailableReadersProvider.State.AvailableReaders(toAvailableReaders(managerState))
            }
            is ReadersManager.State.Empty -> AvailableReadersProvider.State.AvailableReaders(emptyList())
            is ReadersManager.State.Initial -> AvailableReadersProvider.State.NotInitialized
            is ReadersManager.State.Paused -> AvailableReadersProvider.State.NotInitialized
            is ReadersManager.State.NoUserProfile -> AvailableReadersProvider.State.Loading
            is ReadersManager.State.Loading -> AvailableReadersProvider.State.Loading
        }

    private fun toAvailableReaders(hasReaders: ReadersManager.State.HasReaders): List<AvailableReader> =
        hasReaders.readers
            .mapNotNull {
                // Only DatecsV3 is gated by the beta flag. For example, a DatecsV2 passes whatever
                // the flag says, while a DatecsV3 passes only when isV3ReaderEnabled returns true
                // for hasReaders.user.
                if (it.info.model != ReaderModel.DatecsV3 || v3ReaderBetaFlagManager.isV3ReaderEnabled(hasReaders.user)) {
                    it
                } else {
                    null
                }
            }
            .filter {
                // A disconnected reader stays listed unless it is also marked disabled.
                !(it is CardReaderState.Disconnected && it.disabled)
            }
            .filter {
                // Hides readers in a transaction. After this, a state with no observer under its
                // tag is dropped. Connected readers are online and keep their battery state, or
                // Unknown when it is null. Other readers report Unknown battery and are online
                // only when Sleeping.
                !(it is CardReaderState.Connected && it.inTransaction)
            }
            .mapNotNull { cardReaderState -> hasReaders.observers[cardReaderState.tag]?.reader?.let { reader -> cardReaderState to reader } }
            .map { (cardReaderState, reader) ->
                when (cardReaderState) {
                    is CardReaderState.Connected -> AvailableReader(
                        tag = cardReaderState.tag,
                        info = cardReaderState.info,
                        batteryState = cardReaderState.batteryState ?: ReaderBatteryState.Unknown,
                        isOnline = true,
                        reader = reader
                    )
                    else -> AvailableReader(
                        tag = cardReaderState.tag,
                        info = cardReaderState.info,
                        batteryState = ReaderBatteryState.Unknown,
                        isOnline = cardReaderState is CardReaderState.Sleeping,
                        reader = reader
                    )
                }
            }
}
