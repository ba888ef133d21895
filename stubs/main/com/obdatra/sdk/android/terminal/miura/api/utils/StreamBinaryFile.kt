/* Replacement of the card terminal vendor SDK (no registry serves it): only the members the project calls, written from its callers. It speaks a plain line protocol of its own to the terminal stand-in over the Connector streams. */
package com.obdatra.sdk.android.terminal.miura.api.utils

import com.obdatra.sdk.android.terminal.miura.MpiClient
import com.obdatra.sdk.android.terminal.miura.enums.InterfaceType
import com.obdatra.sdk.android.terminal.miura.enums.SelectFileMode
import java.io.InputStream

object StreamBinaryFile {
    private const val CHUNK = 1024

    /** Writes the stream to the named file on the terminal in chunks, reporting the bytes written so far. */
    @JvmStatic
    fun streamBinaryFile(
        mpiClient: MpiClient,
        interfaceType: InterfaceType,
        fileName: String,
        inputStream: InputStream,
        progress: (Int) -> Unit
    ): Boolean {
        if (mpiClient.selectFile(interfaceType, SelectFileMode.Truncate, fileName) < 0) return false
        val buffer = ByteArray(CHUNK)
        var written = 0
        inputStream.use { input ->
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                if (!mpiClient.streamBinary(interfaceType, false, buffer, 0, read, 100)) return false
                written += read
                progress(written)
            }
        }
        return true
    }
}
