package com.landavik.digitax.core.api.digitax.backend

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
     * Values are inserted as they are, and shiftDataEncoding is written through its toString.
     */
    fun toJSON(): String {
        // trim only drops the leading newline and trailing indent; the inner indentation stays in
        // the output.
        return """
            {
                "registrationNumber": "$vehicleId",
                "organizationNumber": "$organizationId",
                "organizationName": "$organizationName",
                "taximeterBrand": "$taximeterBrand",
                "taximeterType": "$taximeterType",
                "shiftDataEncoding": "$shiftDataEncoding",
                "shiftData": "$shiftData",
                "client": "$client"
            }
            """.trim()
    }
}
