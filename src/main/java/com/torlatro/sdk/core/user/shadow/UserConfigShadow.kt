package com.torlatro.sdk.core.user.shadow

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class UserConfigShadow(
    @SerialName("USER_INFO_HASH") val userInfoHash: String? = null,
    @SerialName("TRANSACTION_CONFIG_HASH") val transactionConfigHash: String? = null,
    @SerialName("USER_INFO") val userInfo: UserInfoShadow,
    @SerialName("TRANSACTION_CONFIG") val transactionConfig: TransactionConfigShadow = TransactionConfigShadow(),
)
