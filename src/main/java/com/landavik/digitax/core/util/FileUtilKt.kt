/*
 * Reads an entire file into a byte array, copying it in 1024-byte chunks and closing the stream
 * afterwards.
 */
package com.landavik.digitax.core.util

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream

fun File.readAll() : ByteArray {
    val buf = ByteArray(1024)
    val byteArrayOutputStream = ByteArrayOutputStream()
    var n : Int
    val fileInputStream = FileInputStream(this)
    fileInputStream.use {
        while (true) {
            n = fileInputStream.read(buf, 0, buf.size)
            // A negative count means end of file, so an empty file yields an empty array.
            if (n < 0) {
                break
            }
            byteArrayOutputStream.write(buf, 0, n)
        }
    }

    return byteArrayOutputStream.toByteArray()
}
