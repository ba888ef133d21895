/*
 * Declares the Digitax-specific suspend operations a taximeter offers: reading, checking,
 * installing and downloading tariffs, extended setup, workshop and receipt-header programming,
 * version query, shift-bucket emptying and odometer access. Every method is suspend, so callers
 * need a coroutine. The @Throws annotations expose the listed exceptions to Java callers as
 * checked ones. The nested sealed DigitaxException holds the errors specific to this extension.
 */
package com.landavik.sdk

import com.landavik.digitax.core.api.TaximeterAPIException
import com.landavik.digitax.core.api.digitax.DigitaxTariffInfo
import com.landavik.digitax.core.api.digitax.ExtendedSetup
import com.landavik.digitax.core.api.digitax.FindTariffDto
import com.landavik.digitax.core.api.digitax.model.DigitaxVersion
import com.landavik.digitax.core.model.EmptyShiftProgress
import com.landavik.digitax.core.model.OdometerValue
import com.landavik.digitax.core.model.TariffCrc
import com.landavik.digitax.core.service.DigitaxSetupService

import kotlinx.coroutines.flow.Flow

interface DigitaxTaximeterExtension {
    suspend fun readTariffInfo(): List<DigitaxTariffInfo>
    suspend fun getTariffsCrc(): TariffCrc
    suspend fun getTariffsChecksum(): Int

    /**
     * By default the tariffs are force-reloaded and the active-shift check runs. The result is
     * nullable, so callers must handle null.
     */
    @Throws(DigitaxSetupService.SetupException::class)
    suspend fun setupTariffs(
        progdatesData: ByteArray,
        tariffData: ByteArray,
        forceReload: Boolean = true,
        skipActiveShiftCheck: Boolean = false
    ): List<DigitaxTariffInfo>?

    @Throws(TaximeterAPIException::class)
    suspend fun forceReloadTariffs()

    @Throws(DigitaxSetupService.SetupException::class)
    suspend fun getExtendedSetup(): ExtendedSetup?

    @Throws(DigitaxSetupService.SetupException::class)
    suspend fun putExtendedSetup(extendedSetup: ExtendedSetup)

    @Throws(DigitaxSetupService.SetupException.APIException::class)
    suspend fun programWorkshop(workshopData: WorkshopData)

    suspend fun setupReceiptHeader(lines: List<String>)

    @Throws(DigitaxSetupService.SetupException::class, TaximeterAPIException::class)
    suspend fun getDigitaxVersion(): DigitaxVersion

    /**
     * Returns a Flow of progress items. InvalidShiftBucket's message gives the accepted bucket
     * range as 1 to 12.
     */
    @Throws(DigitaxException::class, TaximeterException::class)
    suspend fun emptyShiftBucket(bucket: Int): Flow<EmptyShiftProgress.Item>

    suspend fun getOdometer(): OdometerValue
    suspend fun resetOdometer(): OdometerValue

    @Throws(DigitaxSetupService.SetupException::class)
    suspend fun downloadTariff(
        taximeterVersion: String,
        vehicleId: String,
        organizationId: String,
        crc: String
    ): FindTariffDto?

    sealed class DigitaxException private constructor(msg: String) : Exception(msg) {
        // The private constructor limits subclasses to the ones nested here.
        class DevelopmentOnlyException() : DigitaxException("Only available in development")
        class InvalidShiftBucket : DigitaxException("Invalid shift bucket, must be in range 1-12")
    }
}
