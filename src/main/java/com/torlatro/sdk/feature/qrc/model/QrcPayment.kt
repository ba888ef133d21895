package com.torlatro.sdk.feature.qrc.model

import android.os.Parcelable

/**
 * A payment made through a QR code, as the backend reports it.
 */
interface QrcPayment : Parcelable {
    val type: String?
    val uuid: String
    val receiverOrganization: String?
    val amount: Long
    val currency: String?
    val country: String?
    val referenceNumber: String?
    val references: BaseQrcReferences?
    val createdAt: String?
    val commission: Commission?
    val details: Details?

    /**
     * The caller's reference of the payment; null until one is attached.
     */
    val reference: String?

    /**
     * The payment as JSON text.
     */
    fun toJSON(): String

    interface Commission : Parcelable {
        val totalAmount: Long?
        val vatAmount: Long?
        val vatRate: Double?
        val modelId: String?
        val model: Model?

        interface Model : Parcelable {
            val fixed: Long?
            val percentage: Double?
        }
    }

    interface Details : Parcelable {
        val transactionId: String?
        val coordinates: QrcCoordinates?
    }
}
