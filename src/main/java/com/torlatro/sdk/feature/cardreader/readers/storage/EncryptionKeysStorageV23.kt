/*
 * Keeps AES keys by alias in the Android Keystore. addKey imports raw bytes under CBC, no-padding
 * protection, and getKey reads them back. On keystore errors, getKey regenerates the key through
 * retryGenerateNewSecretKey.
 */
package com.torlatro.sdk.feature.cardreader.readers.storage

import android.security.keystore.KeyProperties
import android.security.keystore.KeyProtection
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.UnrecoverableKeyException
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Requires Android 6.0+.
 *
 * @property keyStore OS encryption keys keyStore.
 */
internal class EncryptionKeysStorageV23 : EncryptionKeysStorageBase(KeyStore.getInstance("AndroidKeyStore")) {
    init {
        // The keystore must be loaded before any entry is read or written.
        keyStore.load(null)
    }

    /** Retry to generate new key in case of KeyStore or UnrecoverableKey exceptions. */
    private fun retryGenerateNewSecretKey(alias: String, numberOfRetries: Int = 3): SecretKey {
        // Each pass reads the entry. Any failure deletes the alias and stores a new secret for the
        // next pass, and numberOfRetries failed reads end in a Throwable.
        repeat(numberOfRetries) {
            try {
                return (keyStore.getEntry(alias, null) as KeyStore.SecretKeyEntry).secretKey
            } catch (ex: Exception) {
                deleteKey(alias)
                addKey(alias, secretGenerator().secret())
            }
        }
        throw Throwable("Keystore issue can't regenerate secret key")
    }

    override fun addKey(alias: String, key: ByteArray) {
        val encryptionKey = SecretKeySpec(key, KeyProperties.KEY_ALGORITHM_AES)
        // No padding means data must come in whole 16-byte AES blocks, and turning randomized
        // encryption off lets callers supply their own IV.
        val keyProtection = KeyProtection.Builder(KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(false)
            .build()

        keyStore.setEntry(alias, KeyStore.SecretKeyEntry(encryptionKey), keyProtection)
    }

    override fun deleteKey(alias: String) {
        keyStore.deleteEntry(alias)
    }

    /**
     * Returns null when the alias is absent or does not hold a secret key. Only the two keystore
     * exceptions below cause regeneration; all others propagate.
     */
    override fun getKey(alias: String): SecretKey? =
        try {
            (keyStore.getEntry(alias, null) as? KeyStore.SecretKeyEntry)?.secretKey
        } catch (ex: Exception) {
            when (ex) {
                is UnrecoverableKeyException, is KeyStoreException -> retryGenerateNewSecretKey(alias)
                else -> throw ex
            }
        }
}
