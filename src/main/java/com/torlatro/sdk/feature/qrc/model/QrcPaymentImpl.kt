/*
 * Implements QrcPayment as an immutable value built from parsed JSON, keeping the source text for
 * toJSON. writeToParcel writes thirteen fields in a fixed order and the CREATOR reads them back in
 * exactly that order, nested parcelables included. Adding, removing or reordering a field
 * therefore means editing both lists together. The reference field defaults to null and is filled
 * in by withReference.
 */
package com.torlatro.sdk.feature.qrc.model

import android.os.Parcel
import android.os.Parcelable

internal class QrcPaymentImpl(
    internal val rawJSON: String,
    override val type: String?,
    override val uuid: String,
    override val receiverOrganization: String?,
    override val amount: Long,
    override val currency: String?,
    override val country: String?,
    override val referenceNumber: String?,
    override val references: BaseQrcReferences?,
    override val createdAt: String?,
    override val commission: QrcPayment.Commission?,
    override val details: QrcPayment.Details?,
    override val reference: String? = null
) : QrcPayment, Parcelable {

    /**
     * Returns the stored source text rather than serialising the fields, so a reference added by
     * withReference does not appear in the output.
     */
    override fun toJSON(): String = rawJSON

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(rawJSON)
        parcel.writeString(type)
        parcel.writeString(uuid)
        parcel.writeString(receiverOrganization)
        parcel.writeLong(amount)
        parcel.writeString(currency)
        parcel.writeString(country)
        parcel.writeString(referenceNumber)
        // writeParcelable stores the concrete class name before the contents, so readParcelable
        // can rebuild whichever implementation was written; a null field is restored as null.
        parcel.writeParcelable(references, flags)
        parcel.writeString(createdAt)
        parcel.writeParcelable(commission, flags)
        parcel.writeParcelable(details, flags)
        parcel.writeString(reference)
    }

    @Suppress("UNCHECKED_CAST")
    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<QrcPaymentImpl?> {

            override fun createFromParcel(parcel: Parcel): QrcPaymentImpl? = QrcPaymentImpl(
                rawJSON = parcel.readString(),
                type = parcel.readString(),
                uuid = parcel.readString(),
                receiverOrganization = parcel.readString(),
                amount = parcel.readLong(),
                currency = parcel.readString(),
                country = parcel.readString(),
                referenceNumber = parcel.readString(),
                references = parcel.readParcelable(QrcPaymentImpl::class.java.classLoader),
                createdAt = parcel.readString(),
                commission = parcel.readParcelable(QrcPaymentImpl::class.java.classLoader),
                details = parcel.readParcelable(QrcPaymentImpl::class.java.classLoader),
                reference = parcel.readString()
            )

            override fun newArray(size: Int): Array<QrcPaymentImpl?> = arrayOfNulls(size)
        }
    }
}
