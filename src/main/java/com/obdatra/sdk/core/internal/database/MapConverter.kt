/*
 * Lets Room store Map<String, String> columns as JSON text through Gson in both directions. Each
 * call creates its own Gson instance, and the anonymous TypeToken keeps the generic map type.
 */
package com.obdatra.sdk.core.internal.database

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

internal object MapConverter {
    @JvmStatic
    @TypeConverter
    fun fromString(value: String): Map<String, String> {
        val mapType = object : TypeToken<Map<String, String>>() {

        }.type
        return Gson().fromJson(value, mapType)
    }

    @JvmStatic
    @TypeConverter
    fun fromStringMap(map: Map<String, String>): String {
        return Gson().toJson(map)
    }
}
