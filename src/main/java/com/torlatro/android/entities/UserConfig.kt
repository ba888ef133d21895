package com.torlatro.android.entities

import com.torlatro.sdk.core.log.SafeToLog

/**
 * The logged-in user's configuration. The hashes change whenever the part they cover changes.
 */
data class UserConfig(
    val userInfoHash: String?,
    val transactionConfigHash: String?,
    val userInfo: UserInfo,
    val transactionConfig: TransactionConfig,
) : SafeToLog {
    override fun toLogString(): String =
        "UserConfig(user=${userInfo.userUUID}, organization=${userInfo.organizationUUID}, " +
            "userInfoHash=$userInfoHash, transactionConfigHash=$transactionConfigHash)"
}
