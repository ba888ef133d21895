/*
 * Builds a fixed successful QrcPayment for dev mode. Only the frontend type and amount come from
 * the caller. Identifiers, currency, country, creation time and capture details are constants, so
 * two calls with the same arguments return equal data.
 */
package com.torlatro.sdk.feature.qrc.devmode.payment

import com.torlatro.sdk.feature.qrc.model.QrcPayment
import com.torlatro.sdk.feature.qrc.model.QrcPaymentDetailsImpl
import com.torlatro.sdk.feature.qrc.model.QrcPaymentImpl

internal class DevModeQrcPaymentResult {
    fun mockSuccessQrcPaymentResult(qrcFrontend: String, amount: Long): QrcPayment {
        // The capture id stands as the transaction id; there are no coordinates.
        val paypalCaptureDetails = QrcPaymentDetailsImpl(
            transactionId = "5RD45483J23141148",
            coordinates = null
        )

        // The raw JSON is left empty, and references and commission are null.
        return QrcPaymentImpl(
            rawJSON = "",
            type = qrcFrontend,
            receiverOrganization = "3702b69c-5b53-11ed-bb53-e32a574ae480",
            uuid = "20deed0e-8387-11e9-9a65-0647a8fe5804",
            amount = amount,
            currency = "GBP",
            country = "GB",
            referenceNumber = "TN2WYN6SON",
            references = null,
            createdAt = "2020-07-08T12:53:58.000+0000",
            commission = null,
            details = paypalCaptureDetails
        )
    }
}
