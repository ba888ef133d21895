/*
 * Builds a plain command view over the collected frame bytes.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

internal class CroneDataCollectorV1 : CroneDataCollector<CroneCommand>() {
    override fun build() = CroneCommand.wrap(command)
}
