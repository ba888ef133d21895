/*
 * Implements the taximeter extension by handing work to three collaborators. Tariff and setup
 * calls go to the core services' setup service. Firmware, tariff download and shift emptying go to
 * the API object. Odometer reads, tariff reloads and workshop programming send requests through a
 * client helper built from the core services' taximeter client. Odometer handling chooses its
 * response type from the firmware reported on each call, and a single-response guard throws on
 * anything but exactly one reply of the expected type.
 */
package com.landavik.sdk

import com.landavik.digitax.core.DigitaxTaximeterCoreServices
import com.landavik.digitax.core.api.TaximeterAPIException
import com.landavik.digitax.core.api.digitax.DigitaxTariffInfo
import com.landavik.digitax.core.api.digitax.DigitaxTaximeterAPI
import com.landavik.digitax.core.api.digitax.ExtendedSetup
import com.landavik.digitax.core.api.digitax.FindTariffDto
import com.landavik.digitax.core.api.digitax.Responses
import com.landavik.digitax.core.api.digitax.TaximeterClientHelper
import com.landavik.digitax.core.api.digitax.client.Request
import com.landavik.digitax.core.api.digitax.messages.CurrentOdometerValue
import com.landavik.digitax.core.api.digitax.model.DigitaxFirmware
import com.landavik.digitax.core.api.digitax.model.DigitaxVersion
import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData
import com.landavik.digitax.core.api.digitax.model.UInt32
import com.landavik.digitax.core.api.digitax.model.toUInt8
import com.landavik.digitax.core.api.digitax.requests.NorwayCommands
import com.landavik.digitax.core.api.digitax.requests.SetupRequests
import com.landavik.digitax.core.api.digitax.requests.TaximeterRequests
import com.landavik.digitax.core.model.Distance
import com.landavik.digitax.core.model.EmptyShiftProgress
import com.landavik.digitax.core.model.OdometerValue
import com.landavik.digitax.core.model.Speed
import com.landavik.digitax.core.model.TariffCrc
import com.landavik.digitax.core.service.DigitaxSetupService

import kotlinx.coroutines.flow.Flow

class DigitaxTaximeterExtensionImpl(
    private val digitaxTaximeterCoreServices: DigitaxTaximeterCoreServices,
    private val digitaxTaximeterAPI: DigitaxTaximeterAPI,
    private val isDevelopment: Boolean,
) : DigitaxTaximeterExtension {

    /**
     * Built once at construction from the core services' client; every request this class sends
     * directly goes through it.
     */
    private val helper = TaximeterClientHelper(digitaxTaximeterCoreServices.taximeterClient)
    /**
     * A getter, so the setup service is looked up from the core services on each access rather
     * than stored here.
     */
    private val setupService: DigitaxSetupService
        get() = digitaxTaximeterCoreServices.setupService

    @Throws(DigitaxSetupService.SetupException::class, TaximeterAPIException::class)
    override suspend fun getDigitaxVersion(): DigitaxVersion =
        digitaxTaximeterAPI.getFirmware()

    @Throws(DigitaxSetupService.SetupException::class)
    override suspend fun setupTariffs(
        progdatesData: ByteArray,
        tariffData: ByteArray,
        forceReload: Boolean,
        skipActiveShiftCheck: Boolean,
    ): List<DigitaxTariffInfo> =
        setupService.setupTariffs(progdatesData, tariffData, forceReload, skipActiveShiftCheck)

    @Throws(DigitaxSetupService.SetupException::class)
    override suspend fun downloadTariff(
        taximeterVersion: String,
        vehicleId: String,
        organizationId: String,
        crc: String,
    ): FindTariffDto? =
        digitaxTaximeterAPI.downloadTariff(taximeterVersion, vehicleId, organizationId, crc)

    @Throws(DigitaxSetupService.SetupException::class)
    override suspend fun readTariffInfo(): List<DigitaxTariffInfo> = setupService.readTariffInfo()

    override suspend fun getTariffsChecksum(): Int = setupService.getTariffsChecksum()

    override suspend fun getTariffsCrc(): TariffCrc = setupService.getTariffsCrc()

    override suspend fun setupReceiptHeader(lines: List<String>) {
        // Only the first-header setup call is made, with the lines passed through unchanged.
        setupService.setupReceiptHeaderFirst(lines)
    }

    @Throws(TaximeterAPIException::class)
    override suspend fun getOdometer(): OdometerValue = internalGetOdometer(false)

    @Throws(TaximeterAPIException::class)
    override suspend fun resetOdometer(): OdometerValue = internalGetOdometer(true)

    @Throws(TaximeterAPIException::class)
    private suspend fun internalGetOdometer(reset: Boolean): OdometerValue {
        return when (digitaxTaximeterAPI.getFirmware().firmware) {
            // These firmwares answer with the SVM05 message, which adds max speed and lifetime
            // totals to the current distance and speed.
            DigitaxFirmware.SVM05, DigitaxFirmware.NOR05 -> {
                val responses = helper.queueMultiple(
                    listOf<Request>(TaximeterRequests.GetOdometer((if (reset) 1 else 0).toUInt8()))
                )
                val value = singleResponse<CurrentOdometerValue.SVM05>(responses)
                OdometerValue(
                    distance = Distance(value.distanceInMeters),
                    speed = Speed(value.speedInMetersPerHour),
                    maxSpeed = Speed(value.maxSpeedInMetersPerHour),
                    totalDistance = Distance(value.totalDistance),
                    totalDistanceHired = Distance(value.totalDistanceHired),
                )
            }
            // SVE06 replies carry only distance and speed, so the other OdometerValue fields fall
            // back to their defaults.
            DigitaxFirmware.SVE06 -> {
                val responses = helper.queueMultiple(
                    listOf<Request>(TaximeterRequests.GetOdometer((if (reset) 1 else 0).toUInt8()))
                )
                val value = singleResponse<CurrentOdometerValue.SVE06>(responses)
                OdometerValue(
                    distance = Distance(value.distanceInMeters),
                    speed = Speed(value.speedInMetersPerHour),
                )
            }
        }
    }

    /**
     * Expects exactly one response of type [T]; throws [TaximeterAPIException] when there is none,
     * more than one, or one of another type.
     */
    private inline fun <reified T : TaximeterMessageData> singleResponse(responses: Responses): T {
        // An empty reply list maps to null here and is reported below as no response. A single
        // reply goes on to the type check, and two or more throw at once.
        val data = if (responses.all.isEmpty()) {
            null
        } else {
            if (responses.all.size > 1) {
                throw TaximeterAPIException("Unexpected multiple responses from taximeter, only one expected.")
            }
            if (responses.all.size <= 0) {
                throw TaximeterAPIException(
                    "Not enough responses from taximeter client, wanted index 0 but size is only " + responses.all.size
                )
            }
            val item = responses.all[0]
            // The reified type lets this check run at runtime. For example, an SVE06 reply where
            // SVM05 is expected throws, naming both classes in the message.
            if (item !is T) {
                throw TaximeterAPIException(
                    "Response is of wrong type " + item::class.simpleName + ", expected " + T::class.simpleName + "."
                )
            }
            item
        }
        if (data == null) {
            throw TaximeterAPIException("No response from taximeter client")
        }
        return data
    }

    @Throws(DigitaxTaximeterExtension.DigitaxException::class, TaximeterException::class)
    override suspend fun emptyShiftBucket(bucket: Int): Flow<EmptyShiftProgress.Item> {
        // The checks run in order, so outside development mode this throws before the bucket is
        // even looked at.
        if (!isDevelopment) throw DigitaxTaximeterExtension.DigitaxException.DevelopmentOnlyException()
        // Valid buckets are 0 through 12 inclusive: 12 passes, while 13 or -1 throws. This range
        // also keeps the toByte conversion below lossless.
        if (bucket !in 0..12) throw DigitaxTaximeterExtension.DigitaxException.InvalidShiftBucket()
        return digitaxTaximeterAPI.emptyShift(bucket.toByte())
    }

    @Throws(DigitaxSetupService.SetupException::class)
    override suspend fun getExtendedSetup(): ExtendedSetup? = setupService.getExtendedSetup()

    @Throws(DigitaxSetupService.SetupException::class)
    override suspend fun putExtendedSetup(extendedSetup: ExtendedSetup) {
        setupService.putExtendedSetup(extendedSetup)
    }

    @Throws(TaximeterAPIException::class)
    override suspend fun forceReloadTariffs() {
        // No reply is awaited for this request.
        helper.queueNoResponse(SetupRequests.ForceTariffReload())
    }

    @Throws(DigitaxSetupService.SetupException.APIException::class)
    override suspend fun programWorkshop(workshopData: WorkshopData) {
        when (workshopData) {
            is WorkshopData.Norway -> programNorway(workshopData)
        }
    }

    @Throws(DigitaxSetupService.SetupException.APIException::class)
    private suspend fun programNorway(data: WorkshopData.Norway) {
        try {
            // The car name is padded with trailing spaces to 10 characters and the ID to 20. For
            // example, "TX1" becomes "TX1" plus seven spaces, and padEnd leaves longer values as
            // they are. A GeneralInfo request follows the three writes.
            val requests = listOf(
                NorwayCommands.SetCarName(
                    carName = data.carName.padEnd(10, ' '),
                ),
                SetupRequests.SetKConstant(kConstant = UInt32(data.kConstant)),
                SetupRequests.SetTaximeterId(taximeterId = data.taximeterId.padEnd(20, ' ')),
                TaximeterRequests.GeneralInfo(),
            )

            helper.queueRequests(requests)
            // Runs only after the queued requests have returned, so the API re-fetches its caches
            // after the new values are written.
            digitaxTaximeterAPI.reFetchCaches()
        } catch (e: TaximeterAPIException) {
            // A TaximeterAPIException from the requests or the re-fetch is rethrown as a setup
            // exception, so callers handle a single type.
            throw DigitaxSetupService.SetupException.APIException(e)
        }
    }
}
