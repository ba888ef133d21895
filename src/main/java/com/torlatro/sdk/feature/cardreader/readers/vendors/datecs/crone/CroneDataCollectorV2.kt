/*
 * Wraps the collected bytes as a response container for the V2 reader.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

internal class CroneDataCollectorV2 : CroneDataCollector<ResponseContainer>() {
    override fun build() = ResponseContainer.wrap(command)
}
