/*
 * Upload result split into accepted and rejected entries; the counts are separate fields, not list
 * sizes.
 */
package com.obdatra.sdk.core.internal.model

data class HipsOfflineBatchResponse(
    val accepted: List<Batch>,
    val rejected: List<Batch>,
    val accepted_count: Int,
    val rejected_count: Int
)
