/*
 * Turns a JSON string into a tree of JsonObject, JsonArray and JsonPrimitive values by recursive
 * descent over one shared cursor. Each read method starts with index on the first character of its
 * value and leaves it just past the last one. This lets readObject and readArray call readValue
 * for each member and then inspect the separator that follows.
 */
package com.zalsavel.android.serialization

import java.io.IOException

/**
 * Reads JSON text into [JsonElement]s and hands the root to a [JsonDeserializerContext].
 */
internal class JsonParser {

    @Throws(IOException::class)
    fun parse(json: String, context: JsonDeserializerContext) {
        val reader = Reader(json)
        val root = reader.readValue()
        reader.skipWhitespace()
        // This check runs only after a complete value has been read. Text like "  [1, 2] x" fails
        // here: the array ends at index 8, skipping whitespace moves to 9, and the error names 'x'
        // at 9. The context is never called for rejected input.
        if (reader.index < json.length) throw JsonParseException(json[reader.index], reader.index, "Trailing characters")
        context.accept(root)
    }

    private class Reader(private val s: String) {
        var index = 0

        fun skipWhitespace() {
            while (index < s.length && s[index].isWhitespace()) index++
        }

        fun readValue(): JsonElement {
            skipWhitespace()
            if (index >= s.length) throw JsonParseException("Unexpected end of input")
            return when (s[index]) {
                '{' -> readObject()
                '[' -> readArray()
                '"' -> JsonPrimitive(readString())
                else -> readLiteral()
            }
        }

        private fun readObject(): JsonObject {
            val obj = JsonObject()
            index++ // {
            skipWhitespace()
            if (peek() == '}') {
                index++
                return obj
            }
            while (true) {
                skipWhitespace()
                // Keys must be quoted. A trailing comma such as {"a":1,} loops back here, finds
                // '}' and fails with "Expected a key".
                if (peek() != '"') throw error("Expected a key")
                val key = readString()
                skipWhitespace()
                if (peek() != ':') throw error("Expected ':'")
                index++
                obj.put(key, readValue())
                skipWhitespace()
                when (peek()) {
                    ',' -> index++
                    '}' -> {
                        index++
                        return obj
                    }
                    else -> throw error("Expected ',' or '}'")
                }
            }
        }

        private fun readArray(): JsonArray {
            val array = JsonArray()
            index++ // [
            skipWhitespace()
            if (peek() == ']') {
                index++
                return array
            }
            while (true) {
                // A trailing comma such as [1,] reaches readLiteral with ']' next, and its empty
                // token fails with "Expected a value".
                array.push(readValue())
                skipWhitespace()
                when (peek()) {
                    ',' -> index++
                    ']' -> {
                        index++
                        return array
                    }
                    else -> throw error("Expected ',' or ']'")
                }
            }
        }

        private fun readString(): String {
            index++ // opening quote
            val builder = StringBuilder()
            while (true) {
                if (index >= s.length) throw JsonParseException("Unterminated string")
                when (val c = s[index]) {
                    '"' -> {
                        index++
                        return builder.toString()
                    }
                    '\\' -> {
                        if (index + 1 >= s.length) throw JsonParseException("Unterminated string")
                        // The escape is read starting after the backslash. The cursor then skips
                        // the backslash plus the returned length.
                        val (char, length) = readEscapeCharacter(s, index + 1)
                        builder.append(char)
                        index += 1 + length
                    }
                    else -> {
                        builder.append(c)
                        index++
                    }
                }
            }
        }

        private fun readLiteral(): JsonElement {
            val start = index
            // The token runs to the next comma, closing bracket or brace, whitespace or the end of
            // the text, so in [true] it is just true.
            while (index < s.length && s[index] !in ",]}" && !s[index].isWhitespace()) index++
            val token = s.substring(start, index)
            if (token.isEmpty()) throw error("Expected a value")
            // A token that converts to a string primitive is rejected, and the error points at the
            // token's first character rather than at the cursor.
            val element = token.asJsonElement()
            // Only numbers, booleans and null stand without quotes.
            if (element is JsonPrimitive && element.value is String) throw JsonParseException(s[start], start, "Unexpected token '$token'")
            return element
        }

        /**
         * Returns null at the end of input, where it matches no expected character, so every check
         * against it takes its error branch.
         */
        private fun peek(): Char? = s.getOrNull(index)

        private fun error(message: String) =
            peek()?.let { JsonParseException(it, index, message) } ?: JsonParseException("$message at end of input")
    }
}
