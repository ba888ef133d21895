/*
 * Passes each Boolean collected from a flow to the taximeter API as its hardware connection state.
 */
package com.landavik.digitax.core.api.digitax

import kotlinx.coroutines.flow.FlowCollector

internal class ConnectionStateCollector(
  private val api: DigitaxTaximeterAPI,
) : FlowCollector<Boolean> {
  override suspend fun emit(value: Boolean) {
    api.updateConnectionState(
      hwResponse = value,
    )
  }
}
