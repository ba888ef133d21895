/*
 * Carries one tariff record with three Base64-encoded file payloads and an optional raw JSON
 * tariff definition. The file getters decode on demand, and getDefinition turns the JSON into a
 * TariffDefinition. toTariffConfig builds a TariffConfig from these fields and fills in defaults
 * for anything missing.
 */
package com.landavik.digitax.core.api.digitax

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
     * Decodes again on every call; the result is not kept.
     */
    fun getTarFileData(): ByteArray {
        return Base64.decode(tarFile)
    }

    fun getPldFileData(): ByteArray {
        return Base64.decode(pldFile)
    }

    fun getPdtFileData(): ByteArray {
        return Base64.decode(pdtFile)
    }

    fun getDefinition(): TariffDefinition? {
        if (tariffDefinition == null) {
            return null
        }
        // A parse failure is printed and yields null, the same as an absent definition, so callers
        // cannot tell the two apart.
        return try {
            Gson().fromJson(tariffDefinition, TariffDefinition::class.java)
        } catch (e: Exception) {
            println(e)
            null
        }
    }

    fun toTariffConfig(): TariffConfig {
        // Falls back to empty rates and time control, so the conversion does not fail because of
        // the definition.
        val timeColor = getDefinition()
                ?: TariffDefinition(
                        rates = listOf<TariffDefinition.RateDto>(),
                        timeControl = mapOf<String, TariffDefinition.TimeControlDto>()
                )
        // A missing creation date becomes Date(0), the epoch, and missing header or footer text
        // becomes empty.
        return TariffConfig(
                tariffId,
                taximeterType,
                createdDate ?: Date(0),
                validFrom,
                validTo,
                tariffCrc,
                headerText ?: "",
                footerText ?: "",
                timeColor.rates,
                timeColor.timeControl
        )
    }
}
