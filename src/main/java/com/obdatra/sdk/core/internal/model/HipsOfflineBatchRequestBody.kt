/*
 * Request body wrapping the list of offline batch entries to send.
 */
package com.obdatra.sdk.core.internal.model

data class HipsOfflineBatchRequestBody(
    val batch: List<OfflineBatch>
)
