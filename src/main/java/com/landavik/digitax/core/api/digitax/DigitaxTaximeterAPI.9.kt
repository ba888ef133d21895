package com.landavik.digitax.core.api.digitax

import com.landavik.digitax.core.TaximeterConfig
import com.landavik.digitax.core.api.TaximeterAPI
import com.landavik.digitax.core.api.TaximeterAPIException
import com.landavik.digitax.core.api.digitax.client.DigitaxTaximeterClient
import com.landavik.digitax.core.api.digitax.messages.MeterStatusDetails
import com.landavik.digitax.core.api.digitax.messages.MeterStatusExtended
import com.landavik.digitax.core.api.digitax.messages.TripDetail
import com.landavik.digitax.core.api.digitax.model.MeterState
import com.landavik.digitax.core.api.digitax.model.createPrice
import com.landavik.digitax.core.api.digitax.requests.NorwayPartPayment
import com.landavik.digitax.core.api.digitax.requests.NorwayStatus
import com.landavik.digitax.core.model.Meter
import com.landavik.digitax.core.model.MeterDetails
import kotlinx.coroutines.CoroutineScope
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.seconds

/**
 * This adapts the Digitax meter client to TaximeterAPI. Status comes from short-lived caches, and
 * Norway firmware is read from separate Norway status and part-payment messages.
 */
internal class DigitaxTaximeterAPI private constructor(
    config: TaximeterConfig,
    internal val taximeterClient: DigitaxTaximeterClient,
    private val digitaxShiftAPI: DigitaxShiftAPI,
    private val emptyShiftBehaviour: DigitaxEmptyShiftBehaviour,
    private val scope: CoroutineScope
) : TaximeterAPI() {

    /**
     * Live status readings are cached for 5 seconds, which limits repeated requests to the meter
     * when several callers poll at the same time.
     */
    private val meterStatusExtendedCache: CachedValue<MeterStatusExtended> =
        CachedValue(scope, 5.seconds, taximeterClient::getMeterStatusExtended)
    private val meterStatusDetailsCache: CachedValue<MeterStatusDetails> =
        CachedValue(scope, 5.seconds, taximeterClient::getMeterStatusDetails)
    private val norwayStatusCache: CachedValue<NorwayStatus> =
        CachedValue(scope, 5.seconds, taximeterClient::getNorwayStatus)
    private val norPartPaymentsCache: CachedValue<NorwayPartPayment> =
        CachedValue(scope, 5.seconds, taximeterClient::getNorwayPartPayments)
    private val lastCompletedTripCache: CachedValue<TripDetail> =
        CachedValue(scope, 1.days, taximeterClient::getLastCompletedTrip)

    override suspend fun getMeterDetails(useCache: Boolean): MeterDetails {
        // The last completed trip is cached for a day and read without the caller's useCache flag,
        // so a fresh read of the live status does not refetch it.
        val lastCompletedTrip = lastCompletedTripCache.get()
        val extendedStatus = meterStatusExtendedCache.get(useCache = useCache)
        val meterDetailsDigi = meterStatusDetailsCache.get(useCache)
        val currentFareValue = meterDetailsDigi.fareAmount.toInt().createPrice(moneyDecimalDigits)
        val extendedFareValue = extendedStatus.fareAmount.toInt().createPrice(moneyDecimalDigits)
        meterDetailsDigi.hiredDistanceMeters
        meterDetailsDigi.waitingTimeSeconds

        return MeterDetails(
            driverId = meterDetailsDigi.driverId?.toLong()?.toString(),
            shiftNumber = meterDetailsDigi.shiftId?.toLong()?.toString(),
            tripNumber = "${lastCompletedTrip.tripNumber.toLong() + 1}",
            receiptNumber = (meterDetailsDigi.tripId ?: (meterDetailsDigi.totalNumberOfTrips.toLong() + 1L)).toString(),
            numberOfTrips = meterDetailsDigi.totalNumberOfTrips.toString(),
            meterStatus = meterDetailsDigi.status.toTaximeterStatus(),
            countingMode = meterDetailsDigi.countingMode,
            activeTariffIndex = extendedStatus.tariffName.toInt(),
            currentTariffBlockNumber = if (meterDetailsDigi.version.toInt() != 1) meterDetailsDigi.tariff.toInt() else null,
            currentFareValue = currentFareValue,
            currentFareDiff = currentFareValue - extendedFareValue,
            currentFareFiscalValue = extendedFareValue,
            totalExtraIncome = null,
            totalExtraIncomeFiscalValue = meterDetailsDigi.extraAmount.toInt().createPrice(moneyDecimalDigits),
            totalExtraIncomeAlreadyPaid = null,
            currentTipAmount = null,
            currentTipAmountFiscalValue = meterDetailsDigi.tipAmount.toInt().createPrice(moneyDecimalDigits),
            currentTipAmountAlreadyPaid = null,
            allTariffs = meterDetailsDigi.tariffs
        )
    }

    override suspend fun getMeter(detailed: Boolean, useCache: Boolean): Meter {
        val firmware = getFirmware()
        // Norway firmware takes its own path, and the detailed flag has no effect there.
        if (firmware.isNorway) {
            return getMeterNor(useCache)
        }

        var digiMeterDetails: MeterDetails? = null
        if (detailed) {
            // Firmware is read again in detailed form only when details are wanted. Meter details
            // are attached only if that firmware supports the status details message, otherwise
            // detailedDigi stays null.
            val firmwareDetailed = getFirmware(true)
            if (firmwareDetailed.supportMeterStatusDetails) digiMeterDetails = getMeterDetails(useCache)
        }

        val meterStatusExtendedDigi = meterStatusExtendedCache.get(useCache)
        return Meter(
            state = meterStatusExtendedDigi.status.toTaximeterStatus(),
            tariff = toDigitaxTariff(meterStatusExtendedDigi.tariffValue),
            fareAmount = meterStatusExtendedDigi.fareAmount.toInt().createPrice(moneyDecimalDigits),
            extraIncome = meterStatusExtendedDigi.extraAmount.toInt().createPrice(moneyDecimalDigits),
            tipAmount = meterStatusExtendedDigi.tipAmount.toInt().createPrice(moneyDecimalDigits),
            countingMode = meterStatusExtendedDigi.countingMode,
            detailedDigi = digiMeterDetails,
            taxiId = meterStatusExtendedDigi.messageID
        )
    }

    private suspend fun getMeterNor(useCache: Boolean): Meter {
        val firmwareVersion = getFirmware()
        // This repeats the caller's check so that this path refuses non-Norway firmware on its
        // own.
        if (!firmwareVersion.isNorway) throw TaximeterAPIException.NotSupported("Not a Norway firmware")

        val norwayStatusDigi = norwayStatusCache.get(useCache = useCache)
        val norwayPartPayment = norPartPaymentsCache.get(useCache = useCache)

        val currentFareValue = norwayStatusDigi.fareAmount.toInt().createPrice(moneyDecimalDigits)
        val currentTripPaymentPart = norwayPartPayment.tripPartPaid.createPrice(moneyDecimalDigits)
        // This is the fare still owed after part payments, so a fare of 300 with 100 already paid
        // leaves 200.
        val currentFareDiff = currentFareValue - currentTripPaymentPart

        val currentExtraIncome = norwayStatusDigi.totalExtraIncome.toInt().createPrice(moneyDecimalDigits)
        val currentExtraPartPayment = norwayPartPayment.totalExtraPaid.createPrice(moneyDecimalDigits)

        val currentTipIncome = norwayStatusDigi.currentTipAmount.toInt().createPrice(moneyDecimalDigits)
        val currentTipPartPayment = norwayPartPayment.totalTipPaid.createPrice(moneyDecimalDigits)

        // The top-level fareAmount is net of trip part payments, while extraIncome and tipAmount
        // are the gross amounts before part payments.
        return Meter(
            taxiId = norwayStatusDigi.messageID,
            state = MeterState.parse(norwayStatusDigi.status.toByte()).toTaximeterStatus(),
            countingMode = norwayStatusDigi.countingMode,
            tariff = toDigitaxTariff(norwayStatusDigi.currentTariffBlockNumber),
            fareAmount = (norwayStatusDigi.fareAmount.toInt() - norwayPartPayment.tripPartPaid).createPrice(moneyDecimalDigits),
            extraIncome = norwayStatusDigi.totalExtraIncome.toInt().createPrice(moneyDecimalDigits),
            tipAmount = norwayStatusDigi.currentTipAmount.toInt().createPrice(moneyDecimalDigits),
            detailedDigi = MeterDetails(
                driverId = norwayStatusDigi.driverId.toLong().toString(),
                shiftNumber = norwayStatusDigi.shiftNumber.toString(),
                tripNumber = norwayStatusDigi.tripNumber.toString(),
                receiptNumber = norwayStatusDigi.receiptNumber.toString(),
                currentTariffBlockNumber = norwayStatusDigi.currentTariffBlockNumber.toInt(),
                numberOfTrips = norwayStatusDigi.tripNumber.toString(),
                meterStatus = norwayStatusDigi.meterStatus,
                countingMode = norwayStatusDigi.countingMode,
                activeTariffIndex = norwayStatusDigi.activeTariffIndex.toInt(),
                currentFareValue = currentFareValue,
                currentFareDiff = currentTripPaymentPart,
                currentFareFiscalValue = currentFareDiff,
                totalExtraIncome = currentExtraIncome,
                totalExtraIncomeFiscalValue = currentExtraIncome - currentExtraPartPayment,
                totalExtraIncomeAlreadyPaid = currentExtraPartPayment,
                currentTipAmount = currentTipIncome,
                currentTipAmountFiscalValue = currentTipIncome - currentTipPartPayment,
                currentTipAmountAlreadyPaid = currentTipPartPayment,
                allTariffs = emptyList(),
            )
        )
    }

    private suspend fun getNorPartPayments(useCache: Boolean = true): NorwayPartPayment =
        norPartPaymentsCache.get(useCache = useCache)

    companion object {
        // The constructor is private, so instances are built only through this factory.
        fun create(
            config: TaximeterConfig,
            taximeterClient: DigitaxTaximeterClient,
            digitaxShiftAPI: DigitaxShiftAPI,
            emptyShiftBehaviour: DigitaxEmptyShiftBehaviour,
            scope: CoroutineScope
        ): DigitaxTaximeterAPI =
            DigitaxTaximeterAPI(config, taximeterClient, digitaxShiftAPI, emptyShiftBehaviour, scope)
    }
}
