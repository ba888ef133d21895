/*
 * Serializable accepted and rejected string lists, with counts stored separately, not derived from
 * the lists.
 */
package com.obdatra.sdk.hips.common.model

import java.io.Serializable

data class HipsOfflineBatchResult(
    val accepted: List<String>,
    val rejected: List<String>,
    val accepted_count: Int,
    val rejected_count: Int
): Serializable
