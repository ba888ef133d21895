/*
 * Update status of a reader: either the UpToDate singleton, whose toString gives its class name,
 * or in progress with a progress value.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.update

interface ReaderUpdateStatus {
    object UpToDate : ReaderUpdateStatus {
        override fun toString(): String = this::class.java.simpleName
    }

    interface InProgress : ReaderUpdateStatus {
        val progress: Double
    }
}
