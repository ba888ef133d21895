/*
 * Wraps a TaximeterAPI so callers get vehicle-level operations. Each suspend call forwards to the
 * API and rethrows any TaximeterAPIException as VehicleException.APIException. alarmFlow passes
 * the API's alarm stream through unchanged.
 */
package com.landavik.digitax.core.service

import com.landavik.digitax.core.api.TaximeterAPI
import com.landavik.digitax.core.api.TaximeterAPIException
import com.landavik.digitax.core.model.TaximeterInformation
import com.landavik.digitax.core.model.TaximeterLights
import kotlinx.coroutines.flow.Flow

class VehicleService(
    private val taximeterAPI: TaximeterAPI
) : BaseService() {

    sealed class VehicleException(msg: String) : Exception(msg) {
        /**
         * The wrapped exception reaches callers only as text in the message; it is not set as the
         * cause.
         */
        class APIException(e: TaximeterAPIException) : VehicleException("APIException: $e")
    }

    val alarmFlow: Flow<Boolean> = taximeterAPI.alarmFlow

    suspend fun setLights(lights: TaximeterLights) {
        // A lights request with neither roof light set returns without contacting the taximeter.
        if (lights.roofLight == null && lights.extraRoofLight == null) {
            return
        }
        try {
            taximeterAPI.setLights(lights)
        } catch (e: TaximeterAPIException) {
            throw VehicleException.APIException(e)
        }
    }

    suspend fun getTaximeterInformation(): TaximeterInformation {
        try {
            return taximeterAPI.getTaximeterInformation()
        } catch (e: TaximeterAPIException) {
            throw VehicleException.APIException(e)
        }
    }

    suspend fun turnOff() {
        try {
            taximeterAPI.turnOff()
        } catch (e: TaximeterAPIException) {
            throw VehicleException.APIException(e)
        }
    }
}
