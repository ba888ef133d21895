/*
 * Keeps each update as "<tag>.bin" under rootDir, using the serializer and deserializer functions
 * passed in.
 */
package com.torlatro.sdk.feature.cardreader.readers.storage

import com.torlatro.sdk.io.FileWrapper
import com.torlatro.sdk.io.FileWriter
import java.io.File

class UpdateStorageImpl(
    private val rootDir: FileWrapper,
    private val writerFactory: (File) -> FileWriter,
    private val serializer: (Update) -> ByteArray,
    private val deserializer: (File) -> Update?,
) : UpdateStorage{

    /**
     * A missing file yields null without calling the deserializer.
     */
    override operator fun get(tag: String) = rootDir.run {
        concat("${tag}.bin").takeIf { it.getExists() }
    }?.toFile()?.let(deserializer)

    override fun store(tag: String, update: Update) {
        with(rootDir) {
            makeDirs()

            concat("${tag}.bin").run {
                // Any existing entry for the tag is deleted before the new bytes are written; use
                // closes the writer afterwards.
                delete()

                writerFactory(toFile()).use {
                    val bytes = serializer(update)
                    it.write(bytes, 0, bytes.size)
                }
            }
        }
    }
}
