package com.landavik.digitax.core.api.digitax.requests

import com.landavik.digitax.core.api.digitax.client.Options
import com.landavik.digitax.core.api.digitax.client.Request
import com.landavik.digitax.core.api.digitax.model.UInt16
import com.landavik.digitax.core.api.digitax.model.UInt32
import com.landavik.digitax.core.api.digitax.model.UInt8

/**
 * Suppresses deprecation warnings raised inside this object, such as those tied to SetMes. Each
 * request passes a two-letter code to Request; the "SV" ones also carry a subcommand byte whose
 * default comes from SwedishCommands, so keep that default.
 */
@Suppress("DEPRECATION")
object UnusedRequests {

    //<editor-fold desc="Private requests">

    /**
     * Prints a copy of the trip with number [tripNumber].
     */
    class PrintCopyOfTrip(
        /**
         * Use SwedishCommand.PrintCopyOfTrip
         */
        val swedishCommand: Byte = SwedishCommands.PrintCopyOfTrip.toByte(),

        /**
         * The trip number
         */
        val tripNumber: UInt32
    ) : Request("SV")

    /**
     * Set the current discount in percent.
     */
    class SetDiscount(
        /**
         * Use SwedishCommand.SetDiscount
         */
        val swedishCommand: Byte = SwedishCommands.SetDiscount.toByte(),

        /**
         * A value from 0 to 100
         */
        val discountInPercent: UInt16
    ) : Request("SV")

    /**
     * Unlike the other requests, this passes two codes to Request and declares no payload fields.
     */
    class GetMesDetail : Request("GM", "TM")

    //</editor-fold>
    //<editor-fold desc="Abandoned requests">

    /**
     * Sends a string to prepaid printer.
     */
    @Suppress("ArrayInDataClass")
    class PrinterPrintLong(
        /**
         * The string to send
         */
        @Options(bytes = 2048) val data: ByteArray
    ) : Request("PW")


    /**
     * Sets or clears a fixed price (downfare).
     */
    class SetFixedPriceF3(
        /**
         * The fixed-price, or empty to clear
         */
        val amount: String
    ) : Request("TF")

    /**
     * Sets the current GPS position, showed in the TM, or (for Anritsu) show N/A (not applicable).
     */
    class SetGpsPosition(
        /**
         * Set to 1 if a fixed GPS, NULL to show N/A, or something completely different to show graphics.
         */
        val fixedGps: UInt8,

        /** Longitude multiplied by 1,000,000. */
        val longitude: UInt32,

        /** Latitude multiplied by 1,000,000. */
        val latitude: UInt32
    ) : Request("GS")

    /**
     * Sets the current GPS position, as a given number.
     */
    class SetGpsPositionShort(
        /**
         * Set to 1 if a fixed GPS, NULL to show N/A, or something completely different to show graphics.
         */
        val fixedGps: UInt8,

        /** Longitude multiplied by 1,000,000, must be between 0 and 64,334. */
        val longitude: UInt16,

        /** Latitude multiplied by 1,000,000, must be between 0 and 64,334. */
        val latitude: UInt16
    ) : Request("GS")

    /**
     * Starts printing a special "MES" receipt.
     * Obsolete.
     */
    @Deprecated("Use SwedishCommand.SetExtendedExtrasWithVat instead.")
    class SetMes(
        /**
         * The MES-id
         */
        val mesId: Byte,
        /**
         * The total amount in SEK, floored and rounded to 2 decimals, excluding VAT.
         */
        val amount: Short
    ) : Request("EM")

    /**
     * Sets extras to the current trip.
     */
    class SetExtrasWithVat(
        /**
         * Use SwedishCommand.SetExtrasWithVat
         */
        val swedishCommand: Byte = SwedishCommands.SetExtrasWithVat.toByte(),

        /**
         * The total extra amount that is 0% VAT
         */
        val extraNoVat: UInt32,

        /**
         * The total extra amount that is 1st VAT rate. To get this value, calculate the NET+VAT, then take the excluding VAT amount and multiply with your VAT-rate.
         */
        val extraVat1: UInt32,

        /**
         * The total extra amount that is 2nd VAT rate. Works the same way as extraVat1.
         */
        val extraVat2: UInt32
    ) : Request("SV")

    //</editor-fold>
}
