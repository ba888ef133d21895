/*
 * Exposes the sequence, session and inner command of a decrypted container.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

internal interface DecryptedResponseContainer : ResponseContainer {
    val sequence: Int
    val session: Int
    fun toCommand(): CroneCommand
}
