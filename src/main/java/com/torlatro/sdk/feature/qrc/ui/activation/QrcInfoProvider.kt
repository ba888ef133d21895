/*
 * Supplies the URL for each link type; a URL may be null.
 */
package com.torlatro.sdk.feature.qrc.ui.activation

interface QrcInfoProvider {
    companion object {}

    val links: Map<QrcLinkType, String?>
}
