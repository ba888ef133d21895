package com.obdatra.sdk.core.internal.terminal.types.miura.utils

import android.util.Base64
import com.obdatra.sdk.android.terminal.miura.MpiClient
import com.obdatra.sdk.android.terminal.miura.enums.InterfaceType
import com.obdatra.sdk.android.terminal.miura.enums.SelectFileMode

/**
 * Miura files utils
 */

internal object MiuraFilesUtil {

    /**
     * Base64 encoded file content decode
     *
     * @param fileContentBase64
     * @return ByteArray
     */
    fun decodeFileContent(fileContentBase64: String): ByteArray = Base64.decode(fileContentBase64, Base64.DEFAULT)

    /**
     * Data class equality would compare ByteArray references. These overrides compare the array
     * contents instead, so two results with the same bytes and name are equal and hash alike.
     */
    data class TerminalFileResult(val fileBytes: ByteArray?, val fileName: String) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as TerminalFileResult

            if (fileBytes != null) {
                if (other.fileBytes == null) return false
                if (!fileBytes.contentEquals(other.fileBytes)) return false
            } else if (other.fileBytes != null) return false
            if (fileName != other.fileName) return false

            return true
        }

        override fun hashCode(): Int {
            var result = fileBytes?.contentHashCode() ?: 0
            result = 31 * result + fileName.hashCode()
            return result
        }
    }

    data class GetFileProgressResult(val progress: Float)

    /**
     * Get file from Miura terminal and pass progress
     *
     * @param deviceFileName name of the file on the terminal
     * @param mpiClient Miura client
     * @param interfaceType terminal interface
     * @param callback progress updates
     * @return file bytes, or null if the file could not be read
     */
    fun getDeviceFile(
        deviceFileName: String,
        mpiClient: MpiClient?,
        interfaceType: InterfaceType,
        callback: (GetFileProgressResult) -> Unit,
    ): ByteArray? {
        val fileSize: Int
        val firmwareFileOperationResult = mpiClient?.selectFile(
            interfaceType,
            SelectFileMode.Append,
            deviceFileName
        )

        /**
         * A null client or a size of zero or less means there is no readable file, so null is
         * returned before any buffer is allocated.
         */
        fileSize = firmwareFileOperationResult ?: 0
        if (fileSize <= 0) {
            return null
        }

        val result = ByteArray(fileSize)
        var bytesReadTotal = 0
        var bytesReadTrigger = 0

        /**
         * Reads in segments of up to 252 bytes. For example, a 600-byte file is read as 252, 252
         * and 96. Any failed or unsuccessful read discards the whole file and returns null.
         */
        while (bytesReadTotal < fileSize) {
            // read the file in segments of at most 252 bytes
            val bytesToRead = 252.coerceAtMost(fileSize - bytesReadTotal)
            // Each call passes the full file size together with the current offset and the segment
            // length.
            val binaryContent = mpiClient?.readBinary(interfaceType, fileSize, bytesReadTotal, bytesToRead)
            if (binaryContent?.isSuccess() == true) {
                val segmentBytes: ByteArray = binaryContent.body
                val segmentBytesRead = segmentBytes.size

                // An empty successful segment would leave bytesReadTotal unchanged and repeat
                // forever, so it aborts the read.
                if (segmentBytesRead == 0) {
                    return null
                }
                System.arraycopy(segmentBytes, 0, result, bytesReadTotal, segmentBytesRead)
                bytesReadTotal += segmentBytesRead
                bytesReadTrigger += segmentBytesRead

                val progressResult = GetFileProgressResult(
                    progress = bytesReadTotal.toFloat() / fileSize.toFloat(),
                )
                println("$deviceFileName: $progressResult")

                // The callback fires once at least 2016 bytes (eight full segments) have arrived
                // since the last call, not on every segment. A 600-byte file never triggers it,
                // and the final 100% value is only reported if it lands on a trigger.
                if (bytesReadTrigger >= 2016) {
                    callback(progressResult)
                    bytesReadTrigger = 0
                }

            } else {
                return null
            }
        }

        println("$deviceFileName result: $result")
        return result
    }

    fun getTerminalFileResult(
        deviceFileName: String,
        mpiClient: MpiClient?,
        interfaceType: InterfaceType
    ): TerminalFileResult {
        // Progress updates are discarded here.
        val fileBytes = getDeviceFile(
            deviceFileName = deviceFileName,
            mpiClient = mpiClient,
            interfaceType = interfaceType
        ) { }
        if (fileBytes == null) {
            return TerminalFileResult(
                fileBytes = null,
                fileName = deviceFileName,
            )
        }
        // fileName is always the requested name. fileBytes is null when the read failed.
        return TerminalFileResult(
            fileBytes = fileBytes,
            fileName = deviceFileName,
        )
    }

    /**
     * Put file to Miura terminal
     *
     * @param mpiClient Miura client
     * @param fileBytes file in byteArray format
     * @param interfaceType terminal interface
     * @param fileName  file name on the terminal
     * @return result: true, false
     */
    fun putDeviceFile(
        mpiClient: MpiClient,
        fileBytes: ByteArray,
        interfaceType: InterfaceType,
        fileName: String,
    ): Boolean {
        // Writes select the file in Truncate mode, while reads use Append.
        val fileOperationResult = mpiClient.selectFile(interfaceType, SelectFileMode.Truncate, fileName)
        // a negative result means the file could not be selected
        if (fileOperationResult < 0) {
            return false
        }

        // streamBinary reports whether the file was loaded successfully
        return mpiClient.streamBinary(interfaceType, false, fileBytes, 0, fileBytes.size, 100)
    }
}
