/*
 * Declares conversion of objects to a JsonElement tree or its text; the companion hands out the
 * one implementation.
 */
package com.zalsavel.android.serialization

interface JsonSerializer {
    companion object {
        fun create(): JsonSerializer {
            return JsonSerializerImpl()
        }

        fun serializeToString(obj: Any): String {
            return JsonSerializerImpl().serializeToJson(obj).toString()
        }
    }

    fun serializeToJson(obj: Any?): JsonElement
    fun serializeToString(obj: Any?): String
}
