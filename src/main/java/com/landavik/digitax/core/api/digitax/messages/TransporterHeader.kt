package com.landavik.digitax.core.api.digitax.messages

import com.landavik.digitax.core.api.digitax.client.DigitaxCharsets
import com.landavik.digitax.core.api.digitax.client.Options
import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData

/**
 * Five 24-byte printer-charset text fields plus 108 unused bytes, 228 bytes in all.
 */
data class TransporterHeader(
    @Options(bytes=24, charsetType = DigitaxCharsets.Type.DIGITAX_PRINTER) val organizationName: String,
    @Options(bytes=24, charsetType = DigitaxCharsets.Type.DIGITAX_PRINTER) val organizationAddress: String,
    @Options(bytes=24, charsetType = DigitaxCharsets.Type.DIGITAX_PRINTER) val organizationCity: String,
    @Options(bytes=24, charsetType = DigitaxCharsets.Type.DIGITAX_PRINTER) val organizationID: String,
    @Options(bytes=24, charsetType = DigitaxCharsets.Type.DIGITAX_PRINTER) val organizationPhone: String,
    @Options(bytes=108) val skip: Unit
) : TaximeterMessageData("SD") {
    companion object {
        const val COMMAND = "SD"
        /**
         * Letters are matched in either case, so "orgnr 12-34" and "Org.Nr: 12-34" both yield
         * "12-34". The capture takes digits and hyphens only.
         */
        private val receiptHeaderOrganizationNumberSwedenRegex = Regex("[Oo][Rr][Gg]\\.?[Nn][Rr]:? ?([0123456789-]+)")
        /**
         * Unlike the Swedish pattern, the capture also accepts letters, including å, ä and ö.
         */
        private val receiptHeaderOrganizationNumberFinlandRegex = Regex("(?i)Y-Tunnus:? ?([A-Za-zåäöÅÄÖ0-9-]+)(?-i)")
    }

    /**
     * Tries to get the self-declared organisation number from the receipt header. This should be used as a default
     * value, since it's easy to get wrong.
     */
    val organisationNumber: String
        get() = tryGetSwedishOrganisationNumber()
            ?: tryGetFinnishOrganisationNumber()
            ?: ""

    /**
     * Tries to get the finnish organisation number from the header of a receipt. Note that this should be used as a
     * default value, since it's easy to get wrong.
     */
    private fun tryGetFinnishOrganisationNumber(): String? {
        // Reached only when the Swedish pattern finds nothing, so a header matching both yields
        // the Swedish number.
        val result = receiptHeaderOrganizationNumberFinlandRegex.find(organizationID)
        return result?.groups?.get(1)?.value
    }

    /**
     * Tries to get the swedish organisation number from the header of a receipt. Note that this should be used as a
     * default value, since it's easy to get wrong.
     */
    private fun tryGetSwedishOrganisationNumber(): String? {
        // Only organizationID is searched, and only its first match counts.
        val result = receiptHeaderOrganizationNumberSwedenRegex.find(organizationID)
        return result?.groups?.get(1)?.value
    }
}
