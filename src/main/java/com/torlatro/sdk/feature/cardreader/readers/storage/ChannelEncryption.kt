/*
 * Contract for a symmetric cipher on a reader channel: encrypt and decrypt write a slice of input
 * into out, and kcv gives a short key check value.
 */
package com.torlatro.sdk.feature.cardreader.readers.storage

import java.io.IOException

interface ChannelEncryption {
    val keySize: Int

    /**
     * @throws IOException
     * */
    @Throws(IOException::class, InterruptedException::class)
    fun encrypt(input: ByteArray, inputOffset: Int = 0, inputSize: Int = input.size - inputOffset, out: ByteArray, outOffset: Int = 0)

    /**
     * @throws IOException
     * */
    @Throws(IOException::class, InterruptedException::class)
    fun decrypt(input: ByteArray, inputOffset: Int = 0, inputSize: Int = input.size - inputOffset, out: ByteArray, outOffset: Int = 0)

    val kcv: ByteArray
}
