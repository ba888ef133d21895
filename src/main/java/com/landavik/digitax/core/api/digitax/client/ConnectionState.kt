/*
 * Holds an immutable snapshot of connection flags and derives two warning conditions from it, both
 * of which stay false until isStarted is true.
 */
package com.landavik.digitax.core.api.digitax.client

data class ConnectionState(val isStarted: Boolean = false,
                           val isConnected: Boolean = false,
                           val hasResponse: Boolean = false,
                           val printerOnline: Boolean = false) {
  /**
   * Either a missing connection or a missing reply is enough on its own to report the client as
   * unresponsive.
   */
  fun isUnresponsive(): Boolean = isStarted && (!isConnected || !hasResponse)
  fun isPrinterOffline(): Boolean = isStarted && !printerOnline
  override fun toString(): String = "ConnectionChanged{ " +
      "isStarted = '" + isStarted + "', " +
      "isConnected = '" + isConnected + "', " +
      "hasResponse = '" + hasResponse + "', " +
      "printerOnline = '" + printerOnline + "' }"
}
