package com.landavik.digitax.core.api.digitax

import com.landavik.digitax.core.api.TaximeterAPI
import com.landavik.digitax.core.api.TaximeterAPIException
import com.landavik.digitax.core.api.digitax.client.Request
import com.landavik.digitax.core.api.digitax.messages.GeneralInformation
import com.landavik.digitax.core.api.digitax.messages.MeterStatusChange
import com.landavik.digitax.core.api.digitax.messages.ShiftDetails
import com.landavik.digitax.core.api.digitax.messages.TaximeterChecksums
import com.landavik.digitax.core.api.digitax.messages.TransporterHeader
import com.landavik.digitax.core.api.digitax.messages.TripDetail
import com.landavik.digitax.core.api.digitax.messages.TripDetailEx
import com.landavik.digitax.core.api.digitax.model.DigitaxVersion
import com.landavik.digitax.core.api.digitax.model.MeterState
import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData
import com.landavik.digitax.core.api.digitax.requests.TaximeterRequests
import com.landavik.digitax.core.misc.log
import com.landavik.digitax.core.model.ExtraItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

// Handles cache refreshing, meter state changes, firmware lookup and meter status queries.
class DigitaxTaximeterAPI(
	private val scope: CoroutineScope,
	private val helper: TaximeterClientHelper
) : TaximeterAPI() {

	private var meterStateCache: MeterState? = null

	private var lastExtrasToDisplay: List<ExtraItem> = emptyList()

	private val _alarmFlow = MutableSharedFlow<Boolean>()

    private val transporterHeaderCache: CachedValue<TransporterHeader> = CachedValue(scope) { TaximeterRequests.TransporterNumber().process { transporter } }
    private val taximeterIdCache: CachedValue<String> = CachedValue(scope) { TaximeterRequests.TaximeterId().process { taximeterId } }
    private val taximeterChecksumsCache: CachedValue<TaximeterChecksums> = CachedValue(scope) { TaximeterRequests.TaximeterChecksums().process<TaximeterChecksums>() }
    private var generalInformationCache: CachedValue<GeneralInformation> = CachedValue(scope) { TaximeterRequests.GeneralInformation().process<GeneralInformation>() }
    private val lastCompletedTripCache: CachedValue<TripDetail> = CachedValue(scope) { TaximeterRequests.LastCompletedTrip().process<TripDetail>() }
    private val lastCompletedTripExCache: CachedValue<TripDetailEx> = CachedValue(scope) { TaximeterRequests.LastCompletedTripEx().process<TripDetailEx>() }

	suspend fun reFetchCaches(){
		taximeterIdCache.update()
		transporterHeaderCache.update()
		taximeterChecksumsCache.update()
		lastCompletedTripCache.update()
		// The extended trip cache is refreshed only when the firmware reports Norway.
		if(getFirmware().isNorway){
			lastCompletedTripExCache.update()
		}
		// This runs last, after every cache above has been updated.
		setTaximeterInformation(getTaximeterInformation())
	}

    suspend fun getChecksums(useCache: Boolean = true): TaximeterChecksums {
        return taximeterChecksumsCache.get(useCache)
    }

	private suspend fun onMeterState(meterState: MeterState) {
		val prevMeterState = meterStateCache

		// Only a state that differs from the cached one counts as a change, so repeated identical
		// readings are ignored. The first reading always counts because the cache starts null.
		val initialized = (prevMeterState != meterState)
		if (initialized) {
			log.debug("DigitaxTaximeterAPI", "OnMeterState($prevMeterState -> $meterState)")
			meterStateCache = meterState
			// On the first reading the cache is null, so the new state is passed as both previous
			// and new. The stopped-to-hired resume check therefore cannot fire then, but the
			// for-hire check can.
			onMeterStateChanged(prevMeterState ?: meterState, meterState)
		}
	}

	private suspend fun onMeterStateChanged(
		prevMeterState: MeterState,
		newMeterState: MeterState
	) {
        updateLights()

		if (prevMeterState.isStopped && newMeterState.isHired) {
			onMeterResumed()
		}

		if (newMeterState.isForHire) {
			onMeterForHire()
		}
	}

	private suspend fun onMeterResumed() {
        if (getFirmware().extrasResetAfterResume && lastExtrasToDisplay.isNotEmpty()) {
            scope.launch {
            }
        }
    }

	private suspend fun onMeterForHire() {
		// This clears the extras, so the extras check in onMeterResumed sees an empty list.
		lastExtrasToDisplay = listOf()
	}

	@Suppress("UNUSED_PARAMETER")
	private suspend fun onShiftClosed(shiftDetails: ShiftDetails) {
        // Nothing to do when a shift closes.
    }

	private suspend fun onAlarmStatus(alarmStatusActive: Boolean) {
		// With the default MutableSharedFlow (no replay, no buffer), this value is dropped if
		// nothing is collecting. Otherwise emit suspends until every collector has received it.
		this._alarmFlow.emit(alarmStatusActive)
	}

    internal suspend fun getGeneralInformation(useCache: Boolean = true): GeneralInformation {
        return generalInformationCache.get(useCache)
    }

    override suspend fun getFirmware(useCache: Boolean): DigitaxVersion {
        return try {
            getGeneralInformation(useCache).version
        } catch (e: IllegalArgumentException) {
            throw TaximeterAPIException("Failed to resolve firmware. Exception: $e")
        }
    }

    private suspend fun getMeterStatus(): MeterState {
        val responses = helper.queueMultiple(
			listOf<Request>(TaximeterRequests.MeterStat())
		)
		// An empty response list becomes null and ends in the "No response" exception below. More
		// than one response, or one of another type, throws instead.
		val response: MeterStatusChange? = if (responses.all.isEmpty()) {
			null
		} else {
			if (responses.all.size > 1) {
				throw TaximeterAPIException("Unexpected multiple responses from taximeter, only one expected.")
			}
			if (responses.all.size <= 0) {
				throw TaximeterAPIException("Not enough responses from taximeter client, wanted index 0 but size is only ${responses.all.size}")
			}
			val data: TaximeterMessageData = responses.all[0]
			if (data !is MeterStatusChange) {
				throw TaximeterAPIException("Response is of wrong type ${data::class.simpleName}, expected ${MeterStatusChange::class.simpleName}.")
			}
			data
		}
		val meterStatusChange = response
			?: throw TaximeterAPIException("No response from taximeter client")
        return meterStatusChange.meterStatus
    }
}
