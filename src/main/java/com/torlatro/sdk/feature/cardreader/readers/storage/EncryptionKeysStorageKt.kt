/*
 * Constants shared by the key storages and the channel cipher: the alias suffix, the keychain file
 * name, and a zero-filled 16-byte KCV input and IV.
 */
@file:JvmName("EncryptionKeysStorageKt")

package com.torlatro.sdk.feature.cardreader.readers.storage

import javax.crypto.spec.IvParameterSpec

internal const val ALIAS_SUFFIX = ":KEY"
private const val AES_BLOCK_SIZE = 16
internal const val KEYCHAIN_FILE_NAME = "datecs-reader.keychain"
internal val KCV_INPUT = ByteArray(AES_BLOCK_SIZE)
internal val IV_PARAMETER_SPEC = IvParameterSpec(ByteArray(AES_BLOCK_SIZE))
