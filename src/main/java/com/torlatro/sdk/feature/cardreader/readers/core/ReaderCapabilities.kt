/*
 * Holds a reader's feature flags and packs them into a Long bit mask, one bit per flag.
 * decodeFromInt and encodeToLong are inverses over those five bits, and the deprecated barcode
 * flag still takes part so a round trip keeps it.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

class ReaderCapabilities(
    val hasMagstripe: Boolean,
    val hasContactless: Boolean,
    val hasGratuitySupport: Boolean,
    val isIntegratedReader: Boolean,
    @Deprecated("Can't be removed, but not used anymore")
    val hasBarcodeScanner: Boolean,
) {
    /**
     * In-app tipping applies only to integrated readers that lack gratuity support.
     */
    val useInAppTipping: Boolean get() = !hasGratuitySupport && isIntegratedReader

    companion object {
        private const val FLAG_MAGSTRIPE = 1L
        private const val FLAG_CONTACTLESS = 2L
        private const val FLAG_HAS_GRATUITY_SUPPORT = 4L
        private const val FLAG_INTEGRATED_READER = 8L

        @Deprecated("Can't be removed, but not used anymore")
        private const val FLAG_BARCODE_SCANNER = 16L

        /**
         * Takes a Long despite its name; bits beyond the five flags are ignored. For example, 10
         * (8 + 2) decodes to contactless and integrated only.
         */
        @JvmStatic
        fun decodeFromInt(value: Long): ReaderCapabilities {
            val hasMagstripe = (value and FLAG_MAGSTRIPE) != 0L
            val hasContactless = (value and FLAG_CONTACTLESS) != 0L
            val hasGratuitySupport = (value and FLAG_HAS_GRATUITY_SUPPORT) != 0L
            val isIntegratedReader = (value and FLAG_INTEGRATED_READER) != 0L
            val hasBarcodeScanner = (value and FLAG_BARCODE_SCANNER) != 0L
            return ReaderCapabilities(
                hasMagstripe,
                hasContactless,
                hasGratuitySupport,
                isIntegratedReader,
                hasBarcodeScanner
            )
        }
    }

    /**
     * ORs in each set flag's bit, so magstripe plus contactless encodes to 3.
     */
    fun encodeToLong(): Long {
        var value = 0L
        if (hasMagstripe) value = value or FLAG_MAGSTRIPE
        if (hasContactless) value = value or FLAG_CONTACTLESS
        if (hasGratuitySupport) value = value or FLAG_HAS_GRATUITY_SUPPORT
        if (isIntegratedReader) value = value or FLAG_INTEGRATED_READER
        if (hasBarcodeScanner) value = value or FLAG_BARCODE_SCANNER
        return value
    }
}
