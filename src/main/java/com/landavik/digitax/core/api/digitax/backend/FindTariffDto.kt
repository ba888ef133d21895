/*
 * Holds a tariff with its three files as Base64 text and an optional JSON definition. The file
 * getters decode the text on each read, and toTariffConfig combines the header fields with the
 * rates and time control from the parsed definition into a TariffConfig.
 */
package com.landavik.digitax.core.api.digitax.backend

import com.landavik.digitax.core.util.Base64
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.Date

class FindTariffDto(
    val tariffId: Long = 0,
    val taximeterType: String,
    val createdDate: Date?,
    val validFrom: Date,
    val validTo: Date,
    val tariffChecksum: String = "",
    val tariffCrc: String = "",
    val tariffFormatVersion: Int,
    val headerText: String? = "",
    val footerText: String? = "",
    private val tariffDefinition: JsonObject? = null,
    val tarFile: String = "",
    val pldFile: String = "",
    val pdtFile: String = ""
) {
    /**
     * Decoded again on every read, so callers that use the bytes more than once should keep the
     * result.
     */
    val tarFileData: ByteArray
        get() = Base64.decode(tarFile)

    val pldFileData: ByteArray
        get() = Base64.decode(pldFile)

    val pdtFileData: ByteArray
        get() = Base64.decode(pdtFile)

    // Parsed on every access; a malformed definition yields null
    val definition: TariffDefinition?
        get() = tariffDefinition?.let {
            try {
                Gson().fromJson(it, TariffDefinition::class.java)
            } catch (e: Exception) {
                println(e)
                null
            }
        }

    fun toTariffConfig(): TariffConfig {
        // A missing or unparsable definition is replaced by one built from an empty list and an
        // empty map, so a config is still produced.
        val definition = definition ?: TariffDefinition(emptyList(), emptyMap())

        // A null createdDate becomes the epoch, Date(0), and a null header or footer becomes empty
        // text.
        return TariffConfig(
            tariffId,
            taximeterType,
            createdDate ?: Date(0),
            validFrom,
            validTo,
            tariffCrc,
            headerText ?: "",
            footerText ?: "",
            definition.rates,
            definition.timeControl
        )
    }
}
