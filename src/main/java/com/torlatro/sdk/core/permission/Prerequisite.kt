package com.torlatro.sdk.core.permission

import android.Manifest
import android.os.Build
import android.os.Parcelable
import com.torlatro.sdk.commons.network.Scope
import kotlinx.parcelize.Parcelize

/**
 * Something that must hold before a feature's screen can start. The requirements screen asks for
 * them one at a time, lowest [prio] first.
 */
sealed class Prerequisite : Parcelable {

    abstract val prio: Int

    sealed class Permission : Prerequisite() {
        /**
         * The runtime permissions to request for this prerequisite.
         */
        abstract val identifier: Array<String>

        @Parcelize
        object Location : Permission() {
            override val prio: Int get() = 2
            override val identifier: Array<String>
                get() = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        }

        @Parcelize
        object Bluetooth : Permission() {
            override val prio: Int get() = 4
            override val identifier: Array<String>
                get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
                } else {
                    arrayOf(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)
                }
        }
    }

    sealed class SystemFeature : Prerequisite() {
        @Parcelize
        object Network : SystemFeature() {
            override val prio: Int get() = 0
        }

        @Parcelize
        object Location : SystemFeature() {
            override val prio: Int get() = 3
        }

        @Parcelize
        object Bluetooth : SystemFeature() {
            override val prio: Int get() = 5
        }

        @Parcelize
        object NFC : SystemFeature() {
            override val prio: Int get() = 6
        }
    }

    sealed class Authentication : Prerequisite() {
        abstract val scope: Scope

        override val prio: Int get() = 1

        /** The user is logged in with the tokens of [scope]. */
        @Parcelize
        data class Granted(override val scope: Scope) : Authentication()

        /** The user confirmed the login again for [scope] (e.g. before a refund). */
        @Parcelize
        data class Elevated(override val scope: Scope) : Authentication()
    }
}
