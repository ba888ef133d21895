/*
 * Saves and loads Update records as one file per tag: serialize turns an Update into bytes and
 * deserialize reads a file back into one. create wires both into UpdateStorageImpl, with a folder
 * under the app's files directory.
 */
package com.torlatro.sdk.feature.cardreader.readers.storage

import android.content.Context
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.io.FileWrapper
import com.torlatro.sdk.io.FileWriter
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream

interface UpdateStorage {
    operator fun get(tag: String): Update?
    fun store(tag: String, update: Update)

    companion object Factory {

        // File layout: hash, context, command count, then each serialized command
        fun deserialize(file: File): Update? = DataInputStream(FileInputStream(file)).use {
            // An empty hash or context makes the file read as absent, so an Update saved with an
            // empty hash comes back as null. A truncated file makes readUTF throw EOFException,
            // and use still closes the stream.
            val hash = it.readUTF().takeIf { s -> s.isNotEmpty() } ?: return@use null
            val context = it.readUTF().takeIf { s -> s.isNotEmpty() } ?: return@use null
            val commands = ArrayList<ParametrisedCommand>()

            // A count of zero or below runs no iterations; a count of 2 reads exactly two
            // commands, in file order.
            for (i in it.readInt() downTo 1) {
                val command = ParametrisedCommand.deserialize(it)
                commands.add(command)
            }

            // An update with no commands counts as absent. The constructor takes context first and
            // hash last, unlike the order on disk.
            return@use if (commands.isEmpty()) null else Update(context, commands, hash)
        }

        fun serialize(update: Update): ByteArray {
            val bao = ByteArrayOutputStream()

            DataOutputStream(bao).run {
                writeUTF(update.hash)
                writeUTF(update.context)
                writeInt(update.commands.size)

                for (command in update.commands) command.serialize(this)
            }

            return bao.toByteArray()
        }

        fun create(context: Context): UpdateStorage {
            return UpdateStorageImpl(
                rootDir = FileWrapper(File(context.filesDir, UPDATE_FOLDER)),
                writerFactory = FileWriter::create,
                serializer = (::serialize),
                deserializer = (::deserialize)
            )


        }
    }
}
