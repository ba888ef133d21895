/*
 * Reports a setup-file failure under command XE as one Error value decoded from a byte.
 */
package com.landavik.digitax.core.api.digitax.messages

import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData

class SetupFileError(
    val error: Error
) : TaximeterMessageData(COMMAND) {

    companion object {
        const val COMMAND = "XE"
    }

    enum class Error {
        NoSetupMode,
        WrongFileId,
        WrongFileLength,
        WrongFileCrc,
        DataFlashError,
        UnknownError;

        companion object {
            /**
             * Bytes 1 to 5 map in declaration order to the first five errors; 0, negatives and
             * anything above 5 give UnknownError.
             */
            fun parse(errorType: Byte): Error {
                return when (errorType) {
                    1.toByte() -> NoSetupMode
                    2.toByte() -> WrongFileId
                    3.toByte() -> WrongFileLength
                    4.toByte() -> WrongFileCrc
                    5.toByte() -> DataFlashError
                    else -> UnknownError
                }
            }
        }
    }
}
