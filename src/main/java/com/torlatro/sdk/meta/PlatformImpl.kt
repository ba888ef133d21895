/*
 * Builds each of clock, info and bluetooth lazily on first access and reuses it afterwards. info
 * wraps android.os.Build in a BuildInfo whose getters read Build on every access. Through the
 * Platform companion, one instance serves the whole process.
 */
package com.torlatro.sdk.meta

import android.os.Build
import java.util.Locale

class PlatformImpl : Platform {
    override val clock by lazy {
        PlatformSystemClock()
    }

    override val info: PlatformInfo by lazy {
        PlatformInfoFromBuild(object : BuildInfo {
            // Reads the default Locale at each call, so it reflects later locale changes.
            override val localeProvider = { Locale.getDefault().toString() }

            override val versionCode: Int
                get() = Build.VERSION.SDK_INT

            override val manufacturer: String
                get() = Build.MANUFACTURER

            override val model: String
                get() = Build.MODEL

            override val product: String
                get() = Build.PRODUCT

            override val device: String
                get() = Build.DEVICE

            override val brand: String
                get() = Build.BRAND
        })
    }

    override val bluetooth: BluetoothInfo by lazy {
        BluetoothInfoImpl()
    }
}
