/*
 * Shares the container layout sizes, one SecureRandom, and a per-thread SHA-256 slot that
 * DecryptedResponseContainerImpl fills lazily on first use.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

import java.security.MessageDigest
import java.security.SecureRandom

private const val CONTAINER_HEADER_SIZE = 6

private const val PAYLOAD_HEADER_SIZE = 8

private const val HASH_SIZE = 32

internal val random = SecureRandom()

internal val sha256 = ThreadLocal<MessageDigest>()
