/*
 * Classifies item states: the three error states are failures, only ClearFinished is success, and
 * either outcome counts as completed.
 */
@file:JvmName("EmptyShiftDataKt")

package com.landavik.digitax.core.model

val EmptyShiftProgress.ItemState.isError
    get(): Boolean {
        return when (this) {
            EmptyShiftProgress.ItemState.DownloadError,
            EmptyShiftProgress.ItemState.UploadError,
            EmptyShiftProgress.ItemState.ClearError -> true
            else -> false
        }
    }

val EmptyShiftProgress.ItemState.isSuccessful
    get() = this == EmptyShiftProgress.ItemState.ClearFinished

val EmptyShiftProgress.ItemState.isCompleted
    get() = isError || isSuccessful

/**
 * Identified and the Download and Upload Finished states are neither ongoing nor completed.
 */
val EmptyShiftProgress.ItemState.isOngoing
    get(): Boolean {
        return when (this) {
            EmptyShiftProgress.ItemState.Downloading,
            EmptyShiftProgress.ItemState.Uploading,
            EmptyShiftProgress.ItemState.Clearing -> true
            else -> false
        }
    }
