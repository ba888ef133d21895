/*
 * Hides file operations behind an interface; the companion is a function that wraps a File.
 */
package com.torlatro.sdk.io

import java.io.File

interface FileWrapper {
    fun concat(child: String): FileWrapper
    fun delete()
    fun getLastModified(): Long
    fun getExists(): Boolean
    fun listFiles(): List<FileWrapper>
    fun makeDirs()
    fun getPath(): String
    fun toFile(): File

    companion object Factory : (File) -> FileWrapper {
        override fun invoke(file: File): FileWrapper = FileWrapperImpl(file)
    }
}
