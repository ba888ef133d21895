@file:JvmName("GratuityRequestTypeKt")

package com.torlatro.sdk.feature.tipping.core

import java.nio.ByteBuffer

internal fun String.toVersion(): Long {
    val numbers = this.split(".")
    require(numbers.size == 4) { "Version should have exactly 4 components" }

    return ByteBuffer.wrap(numbers.map { it.toInt().toByte() }.toByteArray()).getInt().toLong()
}
