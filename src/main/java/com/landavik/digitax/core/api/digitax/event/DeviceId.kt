/*
 * Holds a device identifier read from a file, or generated and saved there, and can extract a
 * timestamp from it.
 */
package com.landavik.digitax.core.api.digitax.event

import com.landavik.digitax.core.api.digitax.client.ProtocolException
import com.landavik.digitax.core.api.digitax.client.simple.NibbleDecoder
import com.landavik.digitax.core.misc.log
import java.io.File
import java.io.IOException

data class DeviceId(val id: String) {

    @Throws(ProtocolException::class)
    fun timestamp(): Long {
        // Dashes are dropped, and the first 12 characters of the rest are decoded as nibbles to
        // rebuild the time part.
        val ts = id.replace("-", "").toByteArray()
        val decoded = NibbleDecoder.decode(ts, 0, 12)
        return UUID7.Now.toUUID7Now(decoded).time
    }

    companion object {
        fun createFromFile(file: File): DeviceId {
            return try {
                if (!file.exists()) {
                    val generated = UUID7.generate()
                    file.createNewFile()
                    file.writeText(generated)
                    log.debugLocal("DeviceId", "DeviceId(Generated): $generated")
                    DeviceId(id = generated)
                } else {
                    // The whole file content is used as-is, without trimming.
                    val id = file.readText()
                    log.debugLocal("DeviceId", "DeviceId(Read): $id")
                    DeviceId(id)
                }
            } catch (e: IOException) {
                // On I/O failure a fresh id is returned without being stored, so each such call
                // yields a different id.
                DeviceId(UUID7.generate())
            }
        }
    }
}
