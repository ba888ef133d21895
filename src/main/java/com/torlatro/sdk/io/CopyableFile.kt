/*
 * Declares something whose contents can be written out to a given file.
 */
package com.torlatro.sdk.io

import java.io.File

interface CopyableFile {
    fun copy(target: File)
}
