package com.torlatro.sdk.feature.cardreader.readers.configuration

import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo

/**
 * Checks that a finished configuration holds every named command the reader needs.
 */
interface ConfigurationValidator {
    fun isValid(configuration: ConfigPayload): Boolean

    companion object {
        /**
         * Every reader needs the commands that start a transaction.
         */
        fun create(info: CardReaderInfo): ConfigurationValidator =
            ConfigurationValidatorImpl(setOf("INIT_TRANSACTION"))
    }
}
