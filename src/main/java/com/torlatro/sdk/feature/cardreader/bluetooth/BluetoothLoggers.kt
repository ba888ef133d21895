package com.torlatro.sdk.feature.cardreader.bluetooth

import com.torlatro.sdk.commons.util.Log

internal val Log.Companion.bluetooth: Log by lazy { Log.get("Bluetooth") }
