/*
 * Keeps track of the taximeter's currently open shift and serializes every change to it. A Mutex
 * guards both the cached shift and the state flow that publishes it. init fetches the open shift
 * once under the lock, then launches a subscriber on the given scope that applies shift open and
 * close events from the taximeter. openShift, closeShift and getActiveShift run entirely under the
 * lock, while emptyShifts keeps it held until its returned flow completes. API failures are
 * rethrown wrapped in each operation's own sealed exception type.
 */
package com.landavik.digitax.core.service

import com.landavik.digitax.core.api.TaximeterAPI
import com.landavik.digitax.core.api.TaximeterAPIException
import com.landavik.digitax.core.misc.Box
import com.landavik.digitax.core.misc.log
import com.landavik.digitax.core.model.EmptyShiftProgress
import com.landavik.digitax.core.model.Shift
import com.landavik.digitax.core.model.TaximeterStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ShiftService constructor(
    private val taximeterAPI: TaximeterAPI,
    private val scope: CoroutineScope = CoroutineScope(Job() + Dispatchers.Default),
) : BaseService() {

    companion object {
        private const val TAG = "ShiftService"
    }

    // The active shift returned by the API
    private var _activeShift: Shift? = null

    /**
     * Forces the first setActiveShift call to publish. Without it, a first call with null would
     * equal the initial null field and return early, leaving the flow at its initial Box() value.
     */
    private var initialShiftSet = false

    // Awaited before shift operations; already completed at construction.
    private val initJob: Job = Job().apply { complete() }

    // Guards the active shift and its state flow.
    private val shiftMutex = Mutex()

    // The shift is wrapped in a Box so that no active shift can be published as well.
    private val _activeShiftState = MutableStateFlow<Box<Shift?>>(Box())
    val activeShiftState = _activeShiftState.asStateFlow()

    /**
     * The subscriber is launched only after the initial fetch has released the lock. It runs on
     * the injected scope, so cancelling that scope stops it.
     */
    suspend fun init() {
        shiftMutex.withLock {
            checkForActiveShift()
        }
        log.debug(TAG, "Initial fetch of active shift finished");

        scope.launch {
            startSubscribers()
        }
    }

    /** This function assumes that the shiftMutex has been aquired. */
    private suspend fun setActiveShift(shift: Shift?) {
        // Mutex.isLocked reports whether any owner holds the lock, so this confirms the lock is
        // held but not that the caller holds it.
        check(shiftMutex.isLocked) { "setActiveShift must be called with shiftMutex" }
        // Compares with Shift's equals, so an equal shift object that was already published is not
        // emitted again.
        if (_activeShift == shift && initialShiftSet) {
            return // Nothing to do
        }
        _activeShift = shift
        initialShiftSet = true
        _activeShiftState.update { Box(shift) }
    }

    /** This function assumes that the shiftMutex has been aquired. */
    private suspend fun checkForActiveShift() {
        try {
            val shift = taximeterAPI.getOpenShift(false)
            setActiveShift(shift)
        } catch (e: TaximeterAPIException) {
            log.error(
                TAG,
                "Could not check for active shift. Defaulting to no active shift. Exception: $e"
            )
        }
    }

    private suspend fun startSubscribers() {
        val subscription = taximeterAPI.subscribeEvent(Shift::class)
        try {
            // Loops until the channel closes or the coroutine is cancelled. The finally block
            // unsubscribes in both cases.
            for (event in subscription.channel) {
                if (event.managed) {
                    // Events from managed shifts are ignored.
                    continue
                }
                val shift = event.obj
                shiftMutex.withLock {
                    // 0 stands in for "no active shift" when comparing driver IDs.
                    val driverId = _activeShift?.driverID ?: 0
                    // A close event always clears the active shift, even when its driver does not
                    // match. For example, with driver 7 cached, a close event for driver 9 logs
                    // the warning and still clears the shift.
                    if (shift.endDate != null) {
                        if (driverId != shift.driverID) {
                            log.warn(
                                TAG,
                                "Unknown shift closed. " +
                                        "Out-of-sync with taximeter, " +
                                        "expected driverId $driverId " +
                                        "but got ${shift.driverID}."
                            )
                        }
                        setActiveShift(null)
                    } else if (driverId != shift.driverID) {
                        log.info(
                            TAG,
                            "Shift opened from taximeter using driver: ${shift.driverID}"
                        )
                        setActiveShift(shift)
                    }
                }
            }
        } finally {
            subscription.unsubscribe()
        }
    }

    @Throws(OpenShiftException::class)
    suspend fun openShift(carID: Int, driverID: Int): Shift {
        initJob.join()
        shiftMutex.withLock {
            // Rejected before any API call is made, so no request reaches the taximeter while a
            // shift is cached.
            if (_activeShift != null) {
                throw OpenShiftException.ShiftAlreadyOpen
            }
            try {
                val shift = taximeterAPI.openShift(carID, driverID)
                setActiveShift(shift)
                return shift
            } catch (e: TaximeterAPIException) {
                throw OpenShiftException.APIException(e)
            }
        }
    }

    @Throws(CloseShiftException::class)
    suspend fun closeShift(breakTimeMinutes: Int): Shift {
        initJob.join()
        shiftMutex.withLock {
            if (_activeShift == null) {
                throw CloseShiftException.NoActiveShift
            }
            try {
                val status = taximeterAPI.getMeter().status
                // ActiveTrip is not a TaximeterAPIException, so it escapes the catch below
                // unwrapped.
                if (status != TaximeterStatus.ForHire) {
                    throw CloseShiftException.ActiveTrip
                }
                val closedShift = taximeterAPI.closeShift(breakTimeMinutes)
                // Cleared only after the API close succeeds. If the call fails, the shift stays
                // cached.
                setActiveShift(null)
                return closedShift
            } catch (e: TaximeterAPIException) {
                throw CloseShiftException.APIException(e)
            }
        }
    }

    suspend fun getActiveShift(): Shift? {
        initJob.join()
        shiftMutex.withLock {
            return _activeShift
        }
    }

    @Throws(EmptyShiftsException::class, TaximeterAPIException::class)
    suspend fun emptyShifts(): Flow<EmptyShiftProgress> {
        // Checked before joining initJob and before taking the lock.
        if (!taximeterAPI.supportedFeatures.emptyShifts) {
            throw EmptyShiftsException.Unsupported
        }
        initJob.join()

        val firmware = taximeterAPI.getFirmware()
        // Firmware without empty shift support gets a single progress value
        if (!firmware.supportEmptyShift) {
            // This path neither locks nor checks for an active shift.
            return flow { emit(EmptyShiftProgress(emptyList(), null, true)) }
        }

        // Locked manually because the lock must outlive this call. It is released by onCompletion
        // when the returned flow finishes, fails or is cancelled. The caller must therefore
        // collect that flow, or every other shift operation and the event subscriber stay blocked.
        shiftMutex.lock()
        if (_activeShift != null) {
            shiftMutex.unlock()
            throw EmptyShiftsException.ActiveShift
        }

        try {
            val emptyShiftFlow = taximeterAPI.emptyClosedShifts()
            return emptyShiftFlow.onCompletion {
                shiftMutex.unlock()
            }
        } catch (e: TaximeterAPIException) {
            // Covers a failure in creating the flow itself. Failures during collection are
            // released by onCompletion instead.
            shiftMutex.unlock()
            throw EmptyShiftsException.APIException(e)
        }
    }

    /**
     * The object cases are singletons, so the same instance is thrown every time. APIException
     * embeds the wrapped exception's text in its message.
     */
    sealed class CloseShiftException(msg: String) : Exception(msg) {
        object NoActiveShift : CloseShiftException("No active shift")
        object ActiveTrip : CloseShiftException("Can't close shift when a trip is active")
        class APIException(apiException: TaximeterAPIException) :
            CloseShiftException("APIException: $apiException")
    }

    sealed class OpenShiftException(msg: String) : Exception(msg) {
        object ShiftAlreadyOpen : OpenShiftException("Shift already open")
        class APIException(apiException: TaximeterAPIException) :
            OpenShiftException("APIException: $apiException")
    }

    sealed class EmptyShiftsException(msg: String) : Exception(msg) {
        object Unsupported : EmptyShiftsException("Empty shifts is unsupported on this taximeter")
        object ActiveShift :
            EmptyShiftsException("Can't empty shifts while a shift is active")

        class APIException(apiException: TaximeterAPIException) :
            EmptyShiftsException("APIException: $apiException")
    }
}
