/*
 * Reads the tariff checksum, splits it into crcpld and crctar, and returns crctar through ret. It
 * then stores the vehicle ID in regno and the version name in txmtype.
 */
package se.telvonor.driverapp

import kotlin.jvm.internal.Ref

internal class GetCrcBlock(
    private val digitax: taxDigitax,
    private val ret: Ref.IntRef
) {
    suspend operator fun invoke() {
        try {
            val crc = digitax
                .taximeter
                .digitaxExtension
                .getTariffsChecksum()

            // Split the checksum into its low and high 16-bit halves
            digitax.crcpld = (crc and 65535) and 0xffff
            // This takes the high 16 bits shifted down: crc 0x12345678 gives crctar 0x1234 and
            // crcpld 0x5678. A failure before this line leaves ret unchanged.
            digitax.crctar = (crc and -65536).ushr(16)
            ret.element = digitax.crctar
            val information = digitax.taximeter.taximeterInformation()
            digitax.regno = information.vehicleID
            digitax.printlog(digitax.regno)
            val version = digitax.taximeter.digitaxExtension.getDigitaxVersion()
            digitax.txmtype = version.name
            println(version.name)
        } catch (e: Exception) {
            digitax.addError("getCRC", e.message)
        }
    }
}
