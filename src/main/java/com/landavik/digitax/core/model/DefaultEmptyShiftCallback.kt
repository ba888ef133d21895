package com.landavik.digitax.core.model

import com.landavik.digitax.core.misc.log

/**
 * Default implementation of the EmptyShiftCallback interface.
 * This class logs shift events and always returns true on shift completion.
 */
public open class DefaultEmptyShiftCallback : EmptyShiftCallback {
  /**
   * Called when a shift operation starts.
   * Logs the start of the shift operation at DEBUG level.
   *
   * @param item The shift item that is starting
   */
  override fun onShiftStart(item: EmptyShiftItem) {
    // Logs at debug level only, so the output depends on the logger's current level. Subclasses
    // can override single methods and keep this logging for the rest.
    log.debug("EmptyShiftCallback", "onShiftStart: $item")
  }

  /**
   * Called when a shift operation encounters an error.
   * Logs the error at DEBUG level, including any exception stack trace if available.
   *
   * @param item The shift item that encountered an error
   * @param errorState The specific error state that occurred
   * @param e The exception that caused the error, if available
   */
  override fun onShiftError(item: EmptyShiftItem, errorState: EmptyShiftItemErrorState, e: Exception?) {
    // When e is null, both the exception and its stack trace print as "null".
    log.debug("EmptyShiftCallback", "onShiftError: $item, $errorState.\nException: $e\n${e?.stackTraceToString()}")
  }

  /**
   * Called when a shift operation completes.
   * Logs the completion at DEBUG level.
   *
   * @param item The completed shift item
   * @param shiftData The data resulting from the completed shift
   * @return Always true
   */
  override fun onShiftComplete(item: EmptyShiftItem, shiftData: EmptyShiftData): Boolean {
    log.debug("EmptyShiftCallback", "onShiftComplete: $item, $shiftData")
    // Returns true whatever shiftData holds, without checking it.
    return true
  }
}
