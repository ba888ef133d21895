/*
 * Shows a message on a Miura terminal through an MpiClient that may be null, then blocks the
 * calling thread for the delay. A null client shows nothing, but the delay still runs.
 */
package com.obdatra.sdk.core.internal.terminal.types.miura.utils

import com.obdatra.sdk.android.terminal.miura.MpiClient
import com.obdatra.sdk.android.terminal.miura.api.utils.DisplayTextUtils
import com.obdatra.sdk.android.terminal.miura.enums.InterfaceType

internal fun MpiClient?.displayOnTerminal(
    message: String,
    image: String,
    terminalType: String,
    delayInMs: Long = 1000,
    interfaceType: InterfaceType
) {
    // A terminal type containing "m020" gets the image instead of centred text. The match is
    // case-sensitive.
    if (terminalType.contains("m020")) {
        this?.displayImage(interfaceType, image)
    } else {
        val requestUnEncryptedText = DisplayTextUtils.getCenteredText(message)
        this?.displayText(interfaceType, requestUnEncryptedText, true, true, true)
    }
    if (delayInMs > 0) {
        Thread.sleep(delayInMs)
    }
}

internal fun MpiClient?.displayTextOnTerminal(
    message: String,
    delayInMs: Long = 1000,
    interfaceType: InterfaceType
) {
    val requestUnEncryptedText = DisplayTextUtils.getCenteredText(message)
    this?.displayText(interfaceType, requestUnEncryptedText, true, true, true)
    if (delayInMs > 0) {
        Thread.sleep(delayInMs)
    }
}
