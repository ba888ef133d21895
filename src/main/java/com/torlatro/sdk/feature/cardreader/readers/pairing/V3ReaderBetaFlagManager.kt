/*
 * Declares how V3 reader support is decided from a UserConfig and how the supported reader model
 * list is adjusted; create returns the default implementation.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

interface V3ReaderBetaFlagManager {
    fun isV3ReaderEnabled(userConfig: UserConfig): Boolean

    fun updateSupportedReaderModels(userConfig: UserConfig, readerModels: List<ReaderModel>): List<ReaderModel>

    companion object {
        fun create(): V3ReaderBetaFlagManager = V3ReaderBetaFlagManagerImpl()
    }
}
