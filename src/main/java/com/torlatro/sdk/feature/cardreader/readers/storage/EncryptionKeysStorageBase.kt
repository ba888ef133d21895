/*
 * Maps each tag to a key-store alias made of the tag plus ALIAS_SUFFIX, and leaves storing,
 * reading and deleting keys to subclasses. Because add, encryption and remove all build the alias
 * the same way, a given tag always reaches the same entry.
 */
package com.torlatro.sdk.feature.cardreader.readers.storage

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsSecretGenerator
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsSecretGeneratorImpl
import java.io.IOException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import javax.crypto.SecretKey

internal abstract class EncryptionKeysStorageBase(val keyStore: KeyStore) : EncryptionKeysStorage {

    override fun add(tag: String, key: ByteArray) = addKey("$tag$ALIAS_SUFFIX", key)

    abstract fun addKey(alias: String, key: ByteArray)

    override fun secretGenerator(): DatecsSecretGenerator = DatecsSecretGeneratorImpl()

    /**
     * Builds a new ChannelEncryptionImpl, with its own cipher, on each call. Returns null when
     * getKey finds no key for the alias.
     */
    @Synchronized
    override fun encryption(tag: String): ChannelEncryption? = getKey("$tag$ALIAS_SUFFIX")
        ?.let { key -> ChannelEncryptionImpl(key) }

    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    override fun remove(tag: String) = deleteKey("$tag$ALIAS_SUFFIX")

    abstract fun getKey(alias: String): SecretKey?

    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    abstract fun deleteKey(alias: String)
}
