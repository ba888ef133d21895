/*
 * Holds a batch of shift items, the item being worked on, and flags for completion and for failing
 * to fetch the list.
 */
package com.landavik.digitax.core.model

data class EmptyShiftProgress(
    val items: List<Item> = emptyList(),
    val currentItem: Item? = null,
    val isDone: Boolean = false,
    val failedToFetchList: Boolean = false,
) {
    val active get() = !isDone

    /**
     * Item properties are mutable, so an item shared by copies of the progress changes in all of
     * them.
     */
    data class Item(
        var state: ItemState,
        var data: EmptyShiftData = EmptyShiftData.EMPTY,
        var exception: Exception? = null,
    ) {
        var markAsCleared: Boolean = false
        var isDone: Boolean = false
    }

    enum class ItemState {
        Identified,
        Downloading,
        DownloadFinished,
        DownloadError,
        Uploading,
        UploadFinished,
        UploadError,
        Clearing,
        ClearFinished,
        ClearError,
    }
}
