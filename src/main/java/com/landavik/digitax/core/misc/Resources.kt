/*
 * Writes and reads test resource files: createFile writes under src/test/resources relative to the
 * working directory and refuses to overwrite, while readFile locates the file through the system
 * class loader.
 */
package com.landavik.digitax.core.misc

import com.landavik.digitax.core.util.readAll
import java.io.File

object Resources {
    fun createFile(filename: String, data: ByteArray) {
        val file = File("src/test/resources/$filename")
        if (file.exists()) throw IllegalStateException("File already exists")

        file.writeBytes(data)

        println("Wrote file ${file.canonicalPath}")
    }

    fun readFile(filename: String): ByteArray {
        // Returns null when the name is not on the classpath, so the next line then throws.
        val url = ClassLoader.getSystemResource(filename)
        val file = File(url.toURI())
        return file.readAll()
    }
}
