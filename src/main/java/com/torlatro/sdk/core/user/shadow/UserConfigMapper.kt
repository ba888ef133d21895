/*
 * Converts a decoded UserConfigShadow into UserConfig: both hashes are copied as they are, while
 * user info and transaction config go through their own mappers.
 */
package com.torlatro.sdk.core.user.shadow

import com.torlatro.android.entities.UserConfig

/**
 * Both sub-mappers default to new instances but can be passed in instead.
 */
internal class UserConfigMapper(
    private val userInfoMapper: UserInfoMapper = UserInfoMapper(),
    private val transactionConfigMapper: TransactionConfigMapper = TransactionConfigMapper()
) {

    fun map(from: UserConfigShadow): UserConfig {
        return UserConfig(
            userInfoHash = from.userInfoHash,
            transactionConfigHash = from.transactionConfigHash,
            userInfo = userInfoMapper.map(from.userInfo),
            transactionConfig = transactionConfigMapper.map(from.transactionConfig)
        )
    }
}
