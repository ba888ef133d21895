/*
 * Builds the JSON body for a shift upload from the constructor values.
 */
package com.landavik.digitax.core.api.digitax.backend

import com.landavik.digitax.core.api.digitax.escapeJson

class UploadShiftDto(
    private val taximeterType: String,
    private val shiftData: String,
    private val vehicleId: String = "",
    private val organizationId: String = "",
    private val organizationName: String = "",
    private val taximeterBrand: String,
    private val shiftDataEncoding: ShiftDataEncoding,
    private val client: String
) {
    /**
     * String values go through escapeJson, and shiftDataEncoding is written through its toString.
     */
    fun toJSON(): String {
        // Local field names differ from the JSON keys: vehicleId is sent as registrationNumber and
        // organizationId as organizationNumber. The trim() strips the raw string's leading newline
        // and indentation, and the inner indentation stays in the text.
        return """
            {
                "registrationNumber": "${vehicleId.escapeJson()}",
                "organizationNumber": "${organizationId.escapeJson()}",
                "organizationName": "${organizationName.escapeJson()}",
                "taximeterBrand": "${taximeterBrand.escapeJson()}",
                "taximeterType": "${taximeterType.escapeJson()}",
                "shiftDataEncoding": "$shiftDataEncoding",
                "shiftData": "${shiftData.escapeJson()}",
                "client": "${client.escapeJson()}"
            }
            """.trim()
    }
}
