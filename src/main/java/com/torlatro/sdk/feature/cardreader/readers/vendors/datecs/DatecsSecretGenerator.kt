package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import java.security.SecureRandom

/**
 * Makes the channel key shared with a reader when pairing.
 */
interface DatecsSecretGenerator {
    /**
     * A new random AES key of 16 bytes.
     */
    fun secret(): ByteArray
}

class DatecsSecretGeneratorImpl(private val random: SecureRandom = SecureRandom()) : DatecsSecretGenerator {
    override fun secret(): ByteArray = ByteArray(16).also(random::nextBytes)
}
