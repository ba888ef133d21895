package com.torlatro.sdk.feature.cardreader.bluetooth.ble

// Write mtu used when none is given
internal const val DEFAULT_WRITE_MTU = 20
