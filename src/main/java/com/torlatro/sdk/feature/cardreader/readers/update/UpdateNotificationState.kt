package com.torlatro.sdk.feature.cardreader.readers.update

/**
 * Where the software update of one reader (by [tag]) stands, as its notification shows it.
 */
internal sealed class UpdateNotificationState(val tag: String) {
    class NotUpdating(tag: String) : UpdateNotificationState(tag)
    class InProgress(tag: String, val progress: Int) : UpdateNotificationState(tag)
    class Rebooting(tag: String) : UpdateNotificationState(tag)
    class Success(tag: String) : UpdateNotificationState(tag)
}
