/*
 * Declares the callbacks an empty-shift operation reports to: its start, any error with its error
 * state and exception, and its completion.
 */
package com.landavik.digitax.core.model

public interface EmptyShiftCallback {

  public fun onShiftStart(item: EmptyShiftItem)

  public fun onShiftError(item: EmptyShiftItem, errorState: EmptyShiftItemErrorState, e: Exception?)

  /**
   * DefaultEmptyShiftCallback logs the completion and always returns true.
   */
  public fun onShiftComplete(item: EmptyShiftItem, shiftData: EmptyShiftData): Boolean

}
