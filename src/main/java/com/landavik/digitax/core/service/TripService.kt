/*
 * Keeps one cached active trip in step with the taximeter. Commands first check ShiftService for
 * an active shift, then take activeTripMutex, call TaximeterAPI and usually pass the returned
 * Meter (or EndedTrip message ID) to updateActiveTrip. updateActiveTrip also applies Meter events
 * from the subscription that init launches. It ignores any update whose messageID is not above the
 * last one applied, so late replies or events cannot roll the state back. Changes are published as
 * a Box on activeTripState, and init must run first so the cache starts from the meter's current
 * trip.
 */
package com.landavik.digitax.core.service

import com.landavik.digitax.core.api.TaximeterAPI
import com.landavik.digitax.core.api.TaximeterAPIException
import com.landavik.digitax.core.misc.Box
import com.landavik.digitax.core.misc.log
import com.landavik.digitax.core.model.ActiveTrip
import com.landavik.digitax.core.model.EndedTrip
import com.landavik.digitax.core.model.ExtraItem
import com.landavik.digitax.core.model.Meter
import com.landavik.digitax.core.model.Payment
import com.landavik.digitax.core.model.PaymentReceipt
import com.landavik.digitax.core.model.Price
import com.landavik.digitax.core.model.Tariff
import com.landavik.digitax.core.model.TaximeterStatus

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Service handling a single 'Active Trip'. Access to the active trip is serialized through
 * [activeTripMutex].
 */
class TripService(
    private val taximeterAPI: TaximeterAPI,
    private val shiftService: ShiftService,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
) : BaseService() {

    companion object {
        private const val TAG = "TripService"
    }

    /**
     * Cached trip, null when none. It is read and written only with activeTripMutex held:
     * getActiveTrip locks for reads, and updateActiveTrip and fetchActiveTrip throw if the mutex
     * is free.
     */
    private var _activeTrip: ActiveTrip? = null
    /**
     * Forces the first updateActiveTrip to publish even when its trip equals the initial null
     * cache, so observers get a real first value from init.
     */
    private var initialTripSet = false
    private val activeTripMutex = Mutex()

    /**
     * Starts at -1 so init's fallback ID of 0 (no meter or no trip) still passes the staleness
     * check, because -1 >= 0 is false.
     */
    private var _lastActiveTripMessageID: Int = -1
    private val _activeTripState = MutableStateFlow(Box<ActiveTrip?>())
    val activeTripState = _activeTripState.asStateFlow()

    /**
     * Builds the trip from the meter and uses the meter's own messageID. createActiveTrip may
     * throw TaximeterAPIException when it has to fetch a new trip ID.
     */
    private suspend fun updateActiveTrip(meter: Meter) {
        updateActiveTrip(createActiveTrip(meter), meter.messageID)
    }

    /**
     * Stamps the update with the messageID of the trip's meter, as startTrip's result carries no
     * separate ID.
     */
    private suspend fun updateActiveTrip(activeTrip: ActiveTrip) {
        updateActiveTrip(activeTrip, activeTrip.meter.messageID)
    }

    /**
     * Single point where _activeTrip and the published state change. A null trip clears the active
     * trip, as endTrip does.
     */
    private suspend fun updateActiveTrip(activeTrip: ActiveTrip?, messageID: Int) {
        // Make sure updateActiveTrip is called when mutex is locked
        if (!activeTripMutex.isLocked) {
            // isLocked only shows that some coroutine holds the mutex, not necessarily the caller.
            log.debug(TAG, "Mutex isn't locked")
            throw IllegalStateException("updateActiveTrip must be called with activeTripMutex")
        }

        // Check if message is old
        if (_lastActiveTripMessageID >= messageID) {
            // Example: with 12 last applied, IDs 12 and 11 are dropped and 13 is applied.
            log.debug(
                TAG,
                "Old messageID, discarding active trip update for messageID $messageID, " +
                        "lastTripMessageID: $_lastActiveTripMessageID"
            )
            return
        }

        // The ID is recorded before the equality check, so an unchanged trip still raises the bar
        // for later messages.
        _lastActiveTripMessageID = messageID

        /**
         * Don't update state if already set to same.
         */
        if (_activeTrip == activeTrip && initialTripSet) {
            // Identical trip after the first set: nothing is emitted, so collectors see only real
            // changes.
            return
        }
        _activeTrip = activeTrip
        initialTripSet = true

        // Update state
        _activeTripState.update { Box(activeTrip) }
    }

    /**
     * Runs the initial fetch under the lock, then launches the subscriber on scope without waiting
     * for it. The subscriber keeps running after init returns.
     */
    suspend fun init() {
        activeTripMutex.withLock {
            val shift = fetchActiveTrip()
            // A missing meter or trip falls back to ID 0, which still beats the initial -1.
            updateActiveTrip(shift, shift?.meter?.messageID ?: 0)
        }
        log.debug(TAG, "Initial fetch of active trip finished")

        scope.launch { startSubscribers() }
    }

    /**
     * Treats either API failure as "no active trip" rather than propagating it, so init and
     * startTrip's fallback get null.
     */
    private suspend fun fetchActiveTrip(): ActiveTrip? {
        if (!activeTripMutex.isLocked)
            throw IllegalStateException("fetchActiveTrip must be called with with activeTripMutex")

        val meter: Meter
        try {
            meter = taximeterAPI.getMeter(true, false)
        } catch (taximeterAPIException: TaximeterAPIException) {
            log.error(TAG, "Could not check current meter status. Defaulting to available.")
            return null
        }

        return try {
            createActiveTrip(meter)
        } catch (e: TaximeterAPIException) {
            log.error(TAG, "Error creating active trip. Exception: $e")
            // Api-error, default to no active trip
            null
        }
    }

    /**
     * Returns null when the meter reports no active trip. Otherwise it keeps the cached trip's
     * identity and swaps in the new meter, so a trip keeps the ID it got from nextClosedTripID
     * across meter updates. A new ID is requested only when nothing is cached.
     */
    private suspend fun createActiveTrip(meter: Meter): ActiveTrip? {
        if (!meter.status.hasActiveTrip) {
            return null
        }

        // Use cached version if available
        _activeTrip?.let {
            return it.copy(meter = meter)
        }

        // Otherwise fetch it
        return ActiveTrip(
            taximeterAPI.nextClosedTripID(),
            meter,
        )
    }

    /**
     *  Subscribes to all meter messages with a messageID higher than last known messageID.
     */
    suspend fun startSubscribers() {
        // The subscription is unsubscribed in finally, whether the loop ends normally or by an
        // exception.
        val subscription = taximeterAPI.subscribeEvent(Meter::class)
        try {
            val channel = subscription.channel
            for (evt in channel) {
                activeTripMutex.withLock {
                    // Pre-filters events already covered before updateActiveTrip repeats the
                    // check.
                    if (evt.messageID > _lastActiveTripMessageID) {
                        try {
                            updateActiveTrip(evt.obj)
                        } catch (e: TaximeterAPIException) {
                            // An API failure for one event is logged and the loop continues with
                            // the next event. Any other exception ends the subscriber.
                            log.error(TAG, "Error updating active trip from meter event. Exception: $e")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            log.debug(TAG, "TripService: Subscriber ended: \n $e \n " + e.printStackTrace())
        } finally {
            subscription.unsubscribe()
        }
    }

    /**
     * Start a new trip.
     */
    @Throws(StartTripException::class)
    suspend fun startTrip(
        tariff: Tariff,
        initialPrice: Price? = null
    ): ActiveTrip {
        // The shift is checked before taking the lock, so a missing shift fails without waiting on
        // other trip operations.
        if (shiftService.getActiveShift() == null) throw StartTripException.NoActiveShift
        activeTripMutex.withLock {
            // Only one trip may be active at a time.
            if (_activeTrip != null) {
                throw StartTripException.TripAlreadyStarted
            }
            var activeTrip: ActiveTrip
            try {
                activeTrip = taximeterAPI.startTrip(tariff, initialPrice)
            } catch (e: TaximeterAPIException) {
                log.error(
                    TAG,
                    "Start trip taximeterException " + e + ". Fallback to fetching active trip. \n${e.stackTraceToString()}"
                )
                // The start request may have reached the meter despite the error. If the meter now
                // reports a trip, that trip is adopted; otherwise the original API error is
                // wrapped.
                activeTrip = fetchActiveTrip() ?: throw StartTripException.APIException(e)
            }
            updateActiveTrip(activeTrip)
            return activeTrip
        }
    }

    @Throws(ActiveTripAttributeException::class)
    suspend fun changeTariff(tariff: Tariff, fixedPrice: Price?) {
        // Both argument checks run before locking: a rolling tariff must not have a price and a
        // fixed tariff must.
        if (!tariff.fixedPrice && fixedPrice != null) {
            throw ActiveTripAttributeException("Rolling tariff can't have a fixed price")
        }
        if (tariff.fixedPrice && fixedPrice == null) {
            throw ActiveTripAttributeException("Fixed price tariff must have a fixed price")
        }
        activeTripMutex.withLock {
            val currentActiveTrip = _activeTrip ?: throw ActiveTripAttributeException.NoActiveTrip

            // Same tariff with the same fare price already on the meter: no API call and no state
            // change.
            if (currentActiveTrip.meter.tariff == tariff && fixedPrice == currentActiveTrip.meter.farePrice) {
                return // Nothing to do
            }

            try {
                val meter: Meter = taximeterAPI.changeTariff(tariff, fixedPrice)
                updateActiveTrip(meter)
            } catch (e: TaximeterAPIException) {
                throw ActiveTripAttributeException.APIException(e)
            }
        }
    }

    /**
     * The lock is held only for the no-trip check and is released before the API call. The cached
     * trip is not updated afterwards.
     */
    @Throws(ActiveTripAttributeException::class)
    suspend fun setBookingID(bookingId: UInt) {
        if (shiftService.getActiveShift() == null) throw ActiveTripAttributeException.NoActiveShift
        activeTripMutex.withLock {
            if (_activeTrip == null) throw ActiveTripAttributeException.NoActiveTrip
        }
        try {
            taximeterAPI.setBookingID(bookingId)
        } catch (e: TaximeterAPIException) {
            throw ActiveTripAttributeException.APIException(e)
        }
    }

    /**
     * Needs a stopped meter. The Meter returned after payment goes through updateActiveTrip, so
     * its messageID must be newer to take effect.
     */
    @Throws(EndTripException::class, TaximeterAPIException::class)
    suspend fun partPayment(
        payment: Payment,
        amountPrice: Price,
        stopTaximeterAfterPayment: Boolean = false
    ) {
        if (shiftService.getActiveShift() == null) throw EndTripException.NoActiveShift
        activeTripMutex.withLock {
            val activeTrip = _activeTrip ?: throw EndTripException.NoActiveTrip
            if (activeTrip.meter.status != TaximeterStatus.Stopped)
                throw EndTripException.TripNotStopped

            val meter: Meter
            try {
                meter = taximeterAPI.partPayment(
                    payment,
                    amountPrice,
                    stopTaximeterAfterPayment
                )
            } catch (e: TaximeterAPIException) {
                throw EndTripException.APIException(e)
            }
            updateActiveTrip(meter)
        }
    }

    /**
     * Clears the trip using the ended trip's messageID, so meter events up to that ID can't bring
     * the old trip back.
     */
    @Throws(EndTripException::class)
    suspend fun endTrip(payment: Payment): EndedTrip {
        if (shiftService.getActiveShift() == null) throw EndTripException.NoActiveShift
        activeTripMutex.withLock {
            val activeTrip = _activeTrip ?: throw EndTripException.NoActiveTrip

            if (activeTrip.meter.status != TaximeterStatus.Stopped)
                throw EndTripException.TripNotStopped

            val endedTrip: EndedTrip
            try {
                endedTrip = taximeterAPI.endTrip(payment)
            } catch (e: TaximeterAPIException) {
                throw EndTripException.APIException(e)
            }

            // The EndedTrip's messageID is applied with a null trip, which publishes "no active
            // trip".
            updateActiveTrip(null, endedTrip.messageID)
            return endedTrip
        }
    }

    /**
     * Rejects an already stopped meter locally instead of sending the stop request.
     */
    @Throws(ActiveTripAttributeException::class, TaximeterAPIException::class)
    suspend fun stopTrip(): Meter {
        if (shiftService.getActiveShift() == null) throw ActiveTripAttributeException.NoActiveShift
        activeTripMutex.withLock {
            val currentActiveTrip = _activeTrip ?: throw ActiveTripAttributeException.NoActiveTrip
            if (currentActiveTrip.meter.status == TaximeterStatus.Stopped)
                throw ActiveTripAttributeException("Meter is already stopped")

            var meter: Meter
            try {
                meter = taximeterAPI.stopTrip()
            } catch (e: TaximeterAPIException) {
                throw ActiveTripAttributeException.APIException(e)
            }
            updateActiveTrip(meter)
            return meter
        }
    }

    /**
     * Unlike stopTrip, there is no local status check; the API decides whether resuming is
     * allowed.
     */
    @Throws(ActiveTripAttributeException::class, TaximeterAPIException::class)
    suspend fun resumeTrip() {
        if (shiftService.getActiveShift() == null) throw ActiveTripAttributeException.NoActiveShift

        activeTripMutex.withLock {
            if (_activeTrip == null) throw ActiveTripAttributeException.NoActiveTrip
            val meter: Meter
            try {
                meter = taximeterAPI.resumeTrip()
            } catch (e: TaximeterAPIException) {
                throw ActiveTripAttributeException.APIException(e)
            }
            updateActiveTrip(meter)
        }
    }

    /**
     * Sends the extras and applies the Meter returned by the API.
     */
    @Throws(ActiveTripAttributeException::class, TaximeterAPIException::class)
    suspend fun setExtrasOnDisplay(extras: List<ExtraItem>) {
        if (shiftService.getActiveShift() == null) throw ActiveTripAttributeException.NoActiveShift

        activeTripMutex.withLock {
            if (_activeTrip == null) throw ActiveTripAttributeException.NoActiveTrip
            val meter: Meter
            try {
                meter = taximeterAPI.setExtras(extras)
            } catch (e: TaximeterAPIException) {
                throw ActiveTripAttributeException.APIException(e)
            }
            updateActiveTrip(meter)
        }
    }

    /**
     * Returns a snapshot taken under the lock. The trip may change right after the lock is
     * released.
     */
    suspend fun getActiveTrip(): ActiveTrip? {
        var activeTrip: ActiveTrip?
        activeTripMutex.withLock {
            activeTrip = _activeTrip
        }
        return activeTrip
    }

    /**
     * Same preconditions as partPayment, but it returns the receipt and leaves the cached trip
     * untouched. The cache changes only when a later call or Meter event applies a newer
     * messageID.
     */
    suspend fun partPaymentWithReceipt(
        payment: Payment,
        amountPrice: Price,
        stopTaximeterAfterPayment: Boolean
    ): PaymentReceipt {
        if (shiftService.getActiveShift() == null) throw EndTripException.NoActiveShift

        activeTripMutex.withLock {
            val activeTrip = _activeTrip ?: throw EndTripException.NoActiveTrip
            if (activeTrip.meter.status != TaximeterStatus.Stopped)
                throw EndTripException.TripNotStopped

            val paymentReceipt: PaymentReceipt
            try {
                paymentReceipt = taximeterAPI.partPaymentEx(payment, amountPrice, stopTaximeterAfterPayment)
            } catch (e: TaximeterAPIException) {
                throw EndTripException.APIException(e)
            }

            return paymentReceipt
        }
    }

    /**
     * Ends the trip like endTrip but returns a receipt and does not clear _activeTrip here, so the
     * cached trip stays until a newer meter update applies.
     */
    suspend fun endTripWithReceipt(payment: Payment): PaymentReceipt {
        if (shiftService.getActiveShift() == null) throw EndTripException.NoActiveShift

        activeTripMutex.withLock {
            val activeTrip = _activeTrip ?: throw EndTripException.NoActiveTrip
            if (activeTrip.meter.status != TaximeterStatus.Stopped)
                throw EndTripException.TripNotStopped

            val paymentReceipt: PaymentReceipt
            try {
                paymentReceipt = taximeterAPI.endTripEx(payment)
            } catch (e: TaximeterAPIException) {
                throw EndTripException.APIException(e)
            }

            return paymentReceipt
        }
    }

    /**
     * Sealed, so callers can handle each startTrip failure exhaustively. The fixed cases are
     * singleton objects.
     */
    sealed class StartTripException(msg: String) : Exception(msg) {
        object NoActiveShift : StartTripException("No active shift")
        object TripAlreadyStarted : StartTripException("Trip already started")
        class APIException(e: TaximeterAPIException) : StartTripException("APIException: $e")
    }

    /**
     * Open so validation failures such as the tariff and price checks or "already stopped" can
     * carry their own message.
     */
    open class ActiveTripAttributeException(msg: String) : Exception(msg) {
        object NoActiveShift : ActiveTripAttributeException("No active shift")
        object NoActiveTrip : ActiveTripAttributeException("No active trip")
        class APIException(e: TaximeterAPIException) : ActiveTripAttributeException("APIException: $e")
    }

    /**
     * Failures shared by partPayment, endTrip and their receipt variants.
     */
    sealed class EndTripException(msg: String) : Exception(msg) {
        object NoActiveShift : EndTripException("No active shift")
        object NoActiveTrip : EndTripException("No active trip")
        object TripNotStopped : EndTripException("Trip needs to be stopped in order to end it.")
        class APIException(e: TaximeterAPIException) : EndTripException("APIException: $e")
    }
}
