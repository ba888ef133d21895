/*
 * Defines the operations a taximeter backend must implement: firmware and clock queries, lights,
 * printing, shift and trip lifecycle, meter changes and payments. Event routing is built in rather
 * than left abstract. Implementations push events through onEvent, which forwards them to a
 * private EventSubscriberManagerImpl. Clients call subscribeEvent with a class to get a channel of
 * matching events. Most operations are suspending and declare TaximeterAPIException, and reading
 * the last closed trip or shift also declares ParseException.
 */
package com.landavik.digitax.core.api

import com.landavik.digitax.core.api.digitax.messages.CurrentTime
import com.landavik.digitax.core.api.digitax.model.DigitaxVersion
import com.landavik.digitax.core.model.ActiveTrip
import com.landavik.digitax.core.model.EmptyShiftProgress
import com.landavik.digitax.core.model.EndedTrip
import com.landavik.digitax.core.model.ExtraItem
import com.landavik.digitax.core.model.LightsControl
import com.landavik.digitax.core.model.Meter
import com.landavik.digitax.core.model.MeterDetails
import com.landavik.digitax.core.model.Payment
import com.landavik.digitax.core.model.PaymentReceipt
import com.landavik.digitax.core.model.Price
import com.landavik.digitax.core.model.PrinterStatus
import com.landavik.digitax.core.model.Shift
import com.landavik.digitax.core.model.Tariff
import com.landavik.digitax.core.model.TaximeterInformation
import com.landavik.digitax.core.model.TaximeterLights
import com.landavik.digitax.core.printer.PrintContent
import kotlinx.coroutines.flow.Flow
import java.text.ParseException
import kotlin.reflect.KClass

abstract class TaximeterAPI : EventSubscriberManager {

    /**
     * Each API instance owns its own subscriber list, so subscriptions never cross between
     * instances.
     */
    private val eventSubscriberManager = EventSubscriberManagerImpl()

    /**
     * Capability flags an implementation reports through supportedFeatures.
     */
    class SupportedFeatures(
        val emptyShifts: Boolean
    )

    @Throws(TaximeterAPIException::class)
    abstract suspend fun init()
    abstract val supportedFeatures: SupportedFeatures

    @Throws(TaximeterAPIException::class)
    abstract suspend fun getFirmware(useCache : Boolean = true) : DigitaxVersion
    /**
     * Exposed as a Flow of booleans, so it is not routed through subscribeEvent.
     */
    abstract val alarmFlow: Flow<Boolean>
    @Throws(TaximeterAPIException::class)
    abstract suspend fun turnOff()
    abstract suspend fun getTime() : CurrentTime

    @Throws(TaximeterAPIException::class)
    abstract suspend fun getMeterDetails(useCache : Boolean = true) : MeterDetails

    @Throws(TaximeterAPIException::class)
    abstract suspend fun setLightControl(lightsControl: LightsControl)
    @Throws(TaximeterAPIException::class)
    abstract suspend fun setLights(lights: TaximeterLights)

    @Throws(TaximeterAPIException::class)
    abstract suspend fun print(content: PrintContent)
    @Throws(TaximeterAPIException::class)
    abstract suspend fun getPrinterStatus() : PrinterStatus
    @Throws(TaximeterAPIException::class, ParseException::class)
    abstract suspend fun getLastClosedTrip() : EndedTrip?

    @Throws(TaximeterAPIException::class, ParseException::class)
    abstract suspend fun getLastClosedShift(): Shift?

    @Throws(TaximeterAPIException::class)
    abstract suspend fun getTaximeterInformation() : TaximeterInformation

    abstract suspend fun getTotalFare() : Price

    @Throws(TaximeterAPIException::class)
    abstract suspend fun printLastClosedShift()
    @Throws(TaximeterAPIException::class)
    abstract suspend fun printTwoDayShifts()
    @Throws(TaximeterAPIException::class)
    abstract suspend fun printPoliceReport()
    @Throws(TaximeterAPIException::class)
    abstract suspend fun printLastSixReceipts()

    @Throws(TaximeterAPIException::class)
    abstract suspend fun nextClosedTripID() : Int

    @Throws(TaximeterAPIException::class)
    abstract suspend fun printLastTripReceipt(printAsCopy : Boolean = true)

    // shift
    @Throws(TaximeterAPIException::class)
    abstract suspend fun getOpenShift(useCache : Boolean = true): Shift?
    @Throws(TaximeterAPIException::class)
    abstract suspend fun openShift(carID : Int, driverID : Int): Shift
    @Throws(TaximeterAPIException::class)
    abstract suspend fun closeShift(breakTimeMinutes: Int): Shift

    /**
     * Returns a Flow of progress values rather than a single result.
     */
    @Throws(TaximeterAPIException::class)
    abstract suspend fun emptyClosedShifts(): Flow<EmptyShiftProgress>

    // meter
    @Throws(TaximeterAPIException::class)
    abstract suspend fun getMeter(detailed: Boolean = true, useCache : Boolean = true) : Meter
    @Throws(TaximeterAPIException::class)
    abstract suspend fun changeTariff(tariff : Tariff, fixedPrice: Price?): Meter
    @Throws(TaximeterAPIException::class)
    abstract suspend fun setExtras(extras : List<ExtraItem>): Meter
    @Throws(TaximeterAPIException::class)
    abstract suspend fun stopTrip(): Meter
    @Throws(TaximeterAPIException::class)
    abstract suspend fun resumeTrip(): Meter

    // trips
    @Throws(TaximeterAPIException::class)
    abstract suspend fun startTrip(tariff : Tariff, initialPrice: Price?): ActiveTrip
    @Throws(TaximeterAPIException::class)
    abstract suspend fun endTrip(payment: Payment): EndedTrip
    /**
     * Takes the same Payment as endTrip but returns a PaymentReceipt instead of an EndedTrip.
     */
    @Throws(TaximeterAPIException::class)
    abstract suspend fun endTripEx(payment: Payment): PaymentReceipt
    /**
     * stopTaximeterAfterPayment defaults to false here, while partPaymentEx requires it
     * explicitly.
     */
    @Throws(TaximeterAPIException::class)
    abstract suspend fun partPayment(payment: Payment, amountPrice: Price, stopTaximeterAfterPayment: Boolean = false): Meter
    @Throws(TaximeterAPIException::class)
    abstract suspend fun partPaymentEx(payment: Payment, amountPrice: Price, stopTaximeterAfterPayment: Boolean): PaymentReceipt

    /**
     * A null bookingID is an accepted argument.
     */
    @Throws(TaximeterAPIException::class)
    abstract suspend fun setBookingID(bookingID: UInt?)

    /**
     * Public, so implementations and outside callers can both publish events; delivery goes only
     * to subscribers of the object's exact class.
     */
    override suspend fun onEvent(event: Event<Any>) {
        eventSubscriberManager.onEvent(event)
    }

    /**
     * Callers should call unsubscribe when done; until then the subscription stays in the list and
     * keeps receiving events.
     */
    override fun <T : Any> subscribeEvent(clazz: KClass<T>): EventSubscription<T> {
        return eventSubscriberManager.subscribeEvent(clazz)
    }


}
