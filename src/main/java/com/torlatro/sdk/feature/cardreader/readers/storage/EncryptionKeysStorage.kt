/*
 * Declares a per-tag store of AES channel keys, plus a factory that picks the implementation by
 * platform version. Marshmallow and later get EncryptionKeysStorageV23; older versions get
 * EncryptionKeysStorageV14 backed by a BouncyCastle KeyStore. The password is passed only on the
 * older path.
 */
package com.torlatro.sdk.feature.cardreader.readers.storage

import android.content.Context
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsSecretGenerator
import com.torlatro.sdk.meta.AndroidVersion
import com.torlatro.sdk.meta.Platform
import java.io.IOException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException

interface EncryptionKeysStorage {

    fun add(tag: String, key: ByteArray)

    fun encryption(tag: String): ChannelEncryption?

    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    fun remove(tag: String)

    fun secretGenerator(): DatecsSecretGenerator

    companion object {
        fun create(context: Context, password: String): EncryptionKeysStorage = when {
            Platform.info.isVersionAtLeast(AndroidVersion.Marshmallow) -> EncryptionKeysStorageV23()
            else -> EncryptionKeysStorageV14(context, password, KeyStore.getInstance("BouncyCastle"))
        }
    }
}
