/*
 * Describes the JSON envelope of a user config response; every field defaults to null, so missing
 * keys still decode.
 */
package com.torlatro.sdk.core.user.shadow

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class UserConfigJsonShadow(
    @SerialName("RESPONSE_CODE") val operationResultCode: Int? = null,
    @SerialName("RESPONSE_MESSAGE") val responseMessage: String? = null,
    @SerialName("PAYLOAD") val payload: UserConfigShadow? = null
)
