package com.landavik.digitax.core.model

/**
 * Represents the possible error states for an empty shift operation.
 */

public enum class EmptyShiftItemErrorState {
  /** Error while downloading */
  DownloadError,

  /** Error while uploading */
  UploadError,

  /** Error while clearing */
  ClearError
}
