/*
 * Supplies link values for each QrcLinkType, where a type may map to null.
 */
package com.torlatro.sdk.feature.qrc.ui.activation

interface QrcActivationInfoProvider {
    val activationLinks: Map<QrcLinkType, String?>

    /**
     * An empty companion object lets extension functions be declared on QrcActivationInfoProvider
     * itself.
     */
    companion object {}
}
