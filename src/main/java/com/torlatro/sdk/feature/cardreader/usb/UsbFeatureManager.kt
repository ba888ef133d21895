package com.torlatro.sdk.feature.cardreader.usb

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

interface UsbFeatureManager {

    val usbTransportFeatureV2: StateFlow<Boolean>

    val usbTransportFeature: StateFlow<Boolean>

    val dockTransportFeature: StateFlow<Boolean>

    companion object {

        private var usbFeatureManager: UsbFeatureManager? = null

        // Synchronized so that concurrent first calls share one instance. Later calls always
        // return that first instance, which uses the IO dispatcher.
        @Synchronized
        fun create(): UsbFeatureManager {
            return usbFeatureManager ?: UsbFeatureManagerImpl(
                ioDispatcher = Dispatchers.IO,
                betaFeatures = betaFeatures,
            ).also {
                usbFeatureManager = it
            }
        }

        // Until a user config arrives, the set holds only the GA flag.
        private val betaFeatures: MutableStateFlow<Set<String>> = MutableStateFlow(
            setOf(
                "payments-sdk-android-cardreader-usb-transport-GA",
            )
        )

        fun onUserConfigReady(
            context: Context,
            userConfig: State<UserConfig>,
        ) {
            // The observer runs on the background events loop, and the component toggle is
            // repeated on every config update.
            userConfig.addObserver(
                observer = object : StateObserver<UserConfig> {
                    // States that are not a UserConfig, or configs without beta features, leave
                    // both the flags and the component state unchanged.
                    override fun onNext(state: UserConfig) {
                        (state as? UserConfig)
                            ?.userInfo
                            ?.betaFeatures
                            ?.let { userConfigFlags ->
                                betaFeatures.value = userConfigFlags
                                val isV2Enabled = userConfigFlags.contains(
                                    "payments-sdk-android-cardreader-usb-transport-v2"
                                )

                                val pkgManager = context.packageManager
                                // The class name is given as a string. It must match the V2 attach
                                // activity exactly, including its package.
                                val componentName = ComponentName(
                                    context.packageName,
                                    "com.torlatro.sdk.feature.cardreader.ui.readers.usb.V2ReaderUsbDeviceAttachedActivity",
                                )

                                val componentState = if (isV2Enabled) {
                                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                                } else {
                                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                                }

                                // Enables the V2 attach activity only while the v2 flag is
                                // present. DONT_KILL_APP keeps the running process alive through
                                // the change.
                                pkgManager.setComponentEnabledSetting(
                                    componentName,
                                    componentState,
                                    PackageManager.DONT_KILL_APP
                                )
                            }
                    }
                },
                eventsLoop = EventsLoop.background,
            )
        }
    }
}
