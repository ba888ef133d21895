/*
 * Immutable card record that Gson can fill from JSON.
 */
package com.obdatra.sdk.core.internal.model

import com.google.gson.annotations.SerializedName
import com.obdatra.sdk.hips.common.model.SourceScheme

data class CardEntity(
    val id: String,
    @SerializedName("object")
    val _object: String,
    val token: String,
    val expire: String,
    val scheme: SourceScheme,
    val is_eu: Boolean,
    val is_business: Boolean,
    val is_credit: Boolean,
    val is_debit: Boolean,
    val is_prepaid: Boolean,
    val bank: String,
    val country_code: String,
    val fingerprint: String,
    val last4: String,
    val pan: String
)
