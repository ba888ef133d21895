package com.torlatro.sdk.feature.cardreader.bluetooth

import java.util.UUID

enum class ScannerType {
    LowEnergy,
    Classic,
}

/**
 * What a scan looks for: the radio ([type]) and, optionally, one device [address] or devices
 * advertising [service].
 */
class ScannerSettings private constructor(
    val type: ScannerType,
    val address: String?,
    val service: UUID?,
) {
    class Builder(private val type: ScannerType) {
        private var address: String? = null
        private var service: UUID? = null

        fun address(address: String) = apply { this.address = address }

        fun service(service: UUID?) = apply { this.service = service }

        fun build() = ScannerSettings(type, address, service)
    }
}
