/*
 * Holds one shift upload and renders it as a JSON object by string templating. Free-text fields
 * pass through escapeJson, while taximeterBrand, taximeterType and shiftDataEncoding are inserted
 * by their string form without escaping. vehicleId is written under the key registrationNumber and
 * organizationId under organizationNumber.
 */
package com.landavik.digitax.core.api.digitax

class UploadShiftDto(
    private val taximeterType: TaximeterType,
    private val shiftData: String,
    private val vehicleId: String = "",
    private val organizationId: String = "",
    private val organizationName: String = "",
    private val taximeterBrand: TaximeterBrand,
    private val shiftDataEncoding: ShiftDataEncoding,
    private val client: String,
) {

    fun toJSON(): String {
        // trim only removes the leading newline and trailing spaces, so inner lines keep their
        // source indentation, which JSON ignores as whitespace.
        return """
            {
                "registrationNumber": "${vehicleId.escapeJson()}",
                "organizationNumber": "${organizationId.escapeJson()}",
                "organizationName": "${organizationName.escapeJson()}",
                "taximeterBrand": "$taximeterBrand",
                "taximeterType": "$taximeterType",
                "shiftDataEncoding": "$shiftDataEncoding",
                "shiftData": "${shiftData.escapeJson()}",
                "client": "${client.escapeJson()}"
            }
            """.trim()
    }
}

// Escapes quotes, backslashes and control characters so values stay inside their JSON string
internal fun String.escapeJson(): String = buildString {
    for (c in this@escapeJson) {
        when {
            c == '"' -> append("\\\"")
            c == '\\' -> append("\\\\")
            c < ' ' -> append(String.format("\\u%04x", c.code))
            else -> append(c)
        }
    }
}
