/*
 * A response container whose unencrypted payload can be turned into a reader command.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

internal interface PlainResponseContainer : ResponseContainer {
    fun toCommand(): CroneCommand
}
