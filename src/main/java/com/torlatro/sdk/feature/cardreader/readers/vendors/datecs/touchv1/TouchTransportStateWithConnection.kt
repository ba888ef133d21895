package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

internal interface TouchTransportStateWithConnection {
    val socket: PinpadSocket
}
