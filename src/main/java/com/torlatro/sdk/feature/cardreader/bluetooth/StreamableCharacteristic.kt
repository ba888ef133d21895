package com.torlatro.sdk.feature.cardreader.bluetooth

/**
 * Represents notifiable characteristic
 */
internal interface StreamableCharacteristic :
    ReadableCharacteristic
