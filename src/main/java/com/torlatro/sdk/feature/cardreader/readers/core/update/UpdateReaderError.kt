/*
 * Reasons a reader update can fail, carried by UpdateReaderStates.Failed.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.update

public enum class UpdateReaderError {
    EmptyDescriptor,
    EmptyResponse,
    BackendError,
    EmptyContext,
    EmptyPayload,
    EmptyCommands,
    UnsupportedConversation,
    NetworkError,
    AuthRequired,
}
