/*
 * Outcomes of asking to activate an organization; only Activating carries data, the ack taken from
 * a 202 response's location header.
 */
package com.torlatro.sdk.feature.qrc.network

internal sealed class QrcActivateOrganizationResult {

    class Activating(
        val ack: String
    ) : QrcActivateOrganizationResult()

    object InvalidInputFormat : QrcActivateOrganizationResult()
    object FeatureNotEnabled : QrcActivateOrganizationResult()
    object SellerDataError : QrcActivateOrganizationResult()
    object BackendError : QrcActivateOrganizationResult()
}
