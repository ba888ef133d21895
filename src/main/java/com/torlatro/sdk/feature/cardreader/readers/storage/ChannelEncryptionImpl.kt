/*
 * Implements ChannelEncryption with one AES/CBC/NoPadding Cipher per instance, which is created
 * lazily on first use and guarded by a lock on its Lazy holder. Each encrypt, decrypt or kcv call
 * re-initialises the cipher with the stored key and the shared IV. As a result, every call starts
 * a fresh CBC chain and no call depends on an earlier one. Provider and cipher errors from encrypt
 * and decrypt reach the caller as IOException.
 */
package com.torlatro.sdk.feature.cardreader.readers.storage

import android.os.Looper
import com.torlatro.sdk.core.log.Loggable
import com.torlatro.sdk.core.log.warn
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.ProviderException
import javax.crypto.Cipher
import javax.crypto.SecretKey

internal class ChannelEncryptionImpl(val key: SecretKey) : ChannelEncryption, Loggable {
    /**
     * Callers lock this Lazy object rather than the Cipher, so init and doFinal run as one step
     * even before the cipher exists.
     */
    private val cipher = lazy { Cipher.getInstance("AES/CBC/NoPadding") }

    override val keySize: Int
        get() = 16

    /**
     * Runs a cipher init. On ProviderException it waits 100 ms before rethrowing, except on the
     * main thread. That sleep is why callers declare InterruptedException.
     */
    private fun saferInit(block: () -> Unit) {
        try {
            block()
        } catch (e: ProviderException) {
            warn("Android 10 bug, sleeping before rethrowing to give the internal threading a better chance to recover", e)
            when (Looper.myLooper()) {
                Looper.getMainLooper() -> {
                }
                else -> Thread.sleep(100L) //arbitrarily wait for 100ms, hopefully giving internal logic a better chance to recover
            }
            throw e
        }
    }

    @Throws(IOException::class, InterruptedException::class)
    override fun decrypt(input: ByteArray, inputOffset: Int, inputSize: Int, out: ByteArray, outOffset: Int) {
        try {
            synchronized(cipher) {
                cipher.value.apply {
                    saferInit { init(Cipher.DECRYPT_MODE, key, IV_PARAMETER_SPEC) }
                    // With NoPadding, inputSize must be a multiple of 16. For example, 32 bytes in
                    // gives 32 bytes written at outOffset, while 20 bytes fails and surfaces as
                    // IOException.
                    doFinal(input, inputOffset, inputSize, out, outOffset)
                }
            }
        } catch (e: IllegalStateException) {
            throw IOException("Error decrypting command", e)
        } catch (e: GeneralSecurityException) {
            throw IOException("Error decrypting command", e)
        } catch (e: ProviderException) {
            throw IOException("Error initializing encryption", e)
        }
    }

    @Throws(IOException::class, InterruptedException::class)
    override fun encrypt(input: ByteArray, inputOffset: Int, inputSize: Int, out: ByteArray, outOffset: Int) {
        try {
            synchronized(cipher) {
                cipher.value.apply {
                    saferInit { init(Cipher.ENCRYPT_MODE, key, IV_PARAMETER_SPEC) }
                    doFinal(input, inputOffset, inputSize, out, outOffset)
                }
            }
        } catch (e: IllegalStateException) {
            throw IOException("Error encrypting command", e)
        } catch (e: GeneralSecurityException) {
            throw IOException("Error encrypting command", e)
        } catch (e: ProviderException) {
            throw IOException("Error initializing encryption", e)
        }
    }

    override val kcv: ByteArray get() {
        val e = synchronized(cipher) {
            cipher.value.apply {
                init(Cipher.ENCRYPT_MODE, key, IV_PARAMETER_SPEC)
            }.doFinal(KCV_INPUT)
        }

        // The check value is the first 3 of the 16 bytes produced by encrypting KCV_INPUT.
        return e.take(3).toByteArray()
    }
}
