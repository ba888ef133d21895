package com.obdatra.sdk.core.internal.result

import com.obdatra.sdk.hips.common.model.HipsSettingsRequest
import java.io.Serializable

sealed class HipsUiSettings: Serializable {

    // Groups the request types; each of them is a HipsUiSettings, not a Request
    sealed class Request {
        data class Menu(val hipsSettingsRequest: HipsSettingsRequest): HipsUiSettings()
        /**
         * Plain objects get no readResolve, so a deserialized copy is another instance; match with
         * is.
         */
        object ParamUpdate: HipsUiSettings()
        object Activation: HipsUiSettings()
    }

}
