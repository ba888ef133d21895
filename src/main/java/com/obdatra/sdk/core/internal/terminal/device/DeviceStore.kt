/*
 * Persists the default terminal device address in shared preferences under one fixed key. Every
 * save or load also asks the terminal token store to load the token filed under the address's path
 * form, which keeps the token store in step with the current device. Load reports that a device
 * exists only for a non-empty address and turns a missing address into an empty string. Both
 * operations log a framed banner showing the path form, or blanks when the address is empty.
 */
package com.obdatra.sdk.core.internal.terminal.device

import android.content.SharedPreferences
import com.obdatra.sdk.core.internal.Logger
import com.obdatra.sdk.core.internal.ext.toPath
import com.obdatra.sdk.core.internal.store.PreferenceHelper.get
import com.obdatra.sdk.core.internal.store.PreferenceHelper.set

class DeviceStore(
    private val sharedPreferences: SharedPreferences,
    private val terminalTokenStore: Store<TerminalTokenStore.Load>,
    private val logger: Logger
) :
    Store<DeviceStore.Load> {
    data class Load(
        val storedDeviceExist: Boolean,
        val storedDeviceAddress: String
    )

    private val TAG = "DEVICE STORE"

    /**
     * Only value is used here; the path argument is ignored.
     */
    override fun save(value: String?, path: String?) {
        logger.log(TAG, "***************************************************************")
        logger.log(TAG, "******************** DEFAULT DEVICE SAVED  ********************")
        logger.log(
            TAG,
            "********************      ${if (value.isNullOrEmpty()) "            " else value.toPath()}" +
                    "     ********************"
        )
        logger.log(TAG, "***************************************************************")

        // The matching token is loaded before the new address is written. A null value passes a
        // null path.
        terminalTokenStore.load(value?.toPath())

        sharedPreferences.set(deviceStoreKey, value)
    }

    override fun load(path: String?): Load {
        // When the key is absent, the empty default makes storedDeviceExist false below.
        val storedDeviceAddress = sharedPreferences.get(deviceStoreKey, "")
        logger.log(TAG, "***************************************************************")
        logger.log(TAG, "******************** DEFAULT DEVICE LOADED ********************")
        logger.log(
            TAG,
            "********************      ${
                if (storedDeviceAddress.isNullOrEmpty()) "            " else storedDeviceAddress.toPath()
            }" +
                    "     ********************"
        )
        logger.log(TAG, "***************************************************************")

        // This runs even when no address is stored.
        terminalTokenStore.load(storedDeviceAddress?.toPath())
        return Load(
            storedDeviceExist = !storedDeviceAddress.isNullOrEmpty(),
            storedDeviceAddress = storedDeviceAddress ?: ""
        )
    }

    private companion object {
        const val deviceStoreKey = "KEY_STORED_DEVICE_ADDRESS"
    }
}
