/*
 * Exposes one static factory per terminal query (battery, PED config, software info, system clock,
 * P2PE status), each building a new observer object around the given MiuraManager.
 */
package com.obdatra.sdk.core.internal.terminal.types.miura.capabilities

import com.obdatra.sdk.android.terminal.miura.api.executor.MiuraManager

class RxMiuraCapabilities {
    /**
     * Each call constructs a fresh observer and caches nothing, so separate calls never share an
     * instance.
     */
    companion object {
        fun getBattery(instance: MiuraManager): GetMiuraBatteryObserver =
            GetMiuraBatteryObserver(instance)

        fun getPEDConfig(instance: MiuraManager): GetMiuraPEDConfigObserver =
            GetMiuraPEDConfigObserver(instance)

        fun getSoftwareInfo(instance: MiuraManager): GetMiuraSoftwareInfoObserver =
            GetMiuraSoftwareInfoObserver(instance)

        fun getSystemClock(instance: MiuraManager): GetMiuraSystemClockObserver =
            GetMiuraSystemClockObserver(instance)

        fun getP2PEStatus(instance: MiuraManager): GetMiuraP2PEStatusObserver =
            GetMiuraP2PEStatusObserver(instance)
    }
}
