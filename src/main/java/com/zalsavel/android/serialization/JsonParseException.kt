package com.zalsavel.android.serialization

import java.io.IOException

class JsonParseException(message: String) : IOException(message) {
    /**
     * At [index] of the text, where [char] stands.
     */
    constructor(char: Char, index: Int, message: String) : this("$message at $index ('$char')")
}
