/*
 * Keeps AES channel keys in a password-protected KeyStore mirrored to a keychain file in the app's
 * files directory. The constructor loads that file once. Every addKey or deleteKey changes the
 * in-memory store and then rewrites the whole file, so the file follows each change. One password
 * guards both the file and every entry.
 */
package com.torlatro.sdk.feature.cardreader.readers.storage

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.KeyStore
import java.security.KeyStore.PasswordProtection
import java.security.KeyStore.SecretKeyEntry
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

internal class EncryptionKeysStorageV14 @Throws(IOException::class, NoSuchAlgorithmException::class, CertificateException::class) constructor(
    context: Context,
    private val password: String,
    keyStore: KeyStore
) : EncryptionKeysStorageBase(keyStore) {
    private val keychainFile = File(context.filesDir, KEYCHAIN_FILE_NAME)

    init {
        var loaded = false
        // If the file cannot be loaded, for instance because it is corrupt or the password
        // differs, it is deleted and the store starts empty, so previously saved keys are lost.
        if (keychainFile.exists()) {
            try {
                FileInputStream(keychainFile).use { keyStore.load(it, password.toCharArray()) }
                loaded = true
            } catch (e: IOException) {
                try {
                    keychainFile.delete()
                } catch (ignored: IOException) {
                    // unreadable keychain, initialise with empty
                }
            }
        }
        if (!loaded) {
            keyStore.load(null)
        }
    }

    override fun addKey(alias: String, key: ByteArray) {
        keyStore.setEntry(alias, SecretKeyEntry(SecretKeySpec(key, "AES")), PasswordProtection(password.toCharArray()))
        FileOutputStream(keychainFile).use { keyStore.store(it, password.toCharArray()) }
    }

    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    override fun deleteKey(alias: String) {
        keyStore.deleteEntry(alias)
        FileOutputStream(keychainFile).use { keyStore.store(it, password.toCharArray()) }
    }

    /**
     * A missing alias gives a null entry, which the nullable cast passes through as a null key.
     */
    override fun getKey(alias: String): SecretKey? = (keyStore.getEntry(alias, PasswordProtection(password.toCharArray())) as SecretKeyEntry?)?.secretKey
}
