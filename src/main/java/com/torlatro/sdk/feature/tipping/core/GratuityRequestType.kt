package com.torlatro.sdk.feature.tipping.core

/**
 * hexCode identifies the type: Total is 0x00, Extra 0x01 and Percent 0x02. Every subclass
 * overrides minPAVersion and also passes it to this constructor.
 */
sealed class GratuityRequestType(
    val hexCode: Int,
    open val minPAVersion: String,
) {

    /**
     * This is recomputed on every read. It throws unless minPAVersion has exactly four
     * dot-separated numeric parts.
     */
    val minPAVersionCode: Long
        get() = minPAVersion.toVersion()

    /**
     * Customer adds a tip to the original amount paid.
     * Value "0" is valid and means that customer does not add any tip.
     * Value should be greater or equal to the [GratuityArgs.originalAmount] of sale.
     */
    class Total(override val minPAVersion: String) : GratuityRequestType(HEX_CODE, minPAVersion) {
        override fun toString(): String {
            return "Total"
        }

        internal companion object {
            const val HEX_CODE = 0x00
        }
    }

    /**
     * Customer adds additional tip to the [GratuityArgs.originalAmount] of sale.
     * Value "0" is valid and means that customer does not add any tip.
     * Value should be greater or equal to zero.
     */
    class Extra(override val minPAVersion: String) : GratuityRequestType(HEX_CODE, minPAVersion) {
        override fun toString(): String {
            return "Extra"
        }

        internal companion object {
            const val HEX_CODE = 0x01
        }
    }

    /**
     * Predefined value for suggested gratuity amount.
     *
     * @property options - percentage list represented in basis points, 1% equals 100 basis points
     */
    class Percent(val options: List<Int>, override val minPAVersion: String) :
        GratuityRequestType(HEX_CODE, minPAVersion) {
        override fun toString(): String {
            return "Percent"
        }

        internal companion object {
            const val HEX_CODE = 0x02
        }

        /**
         * Equality compares only options, not minPAVersion. Total and Extra keep identity
         * equality.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Percent) return false

            if (options != other.options) return false

            return true
        }

        override fun hashCode(): Int {
            return options.hashCode()
        }
    }
}
