/*
 * Builds a QrcCheckout.Discount fluently. Each setter stores one optional field and returns the
 * builder. build checks that exactly one of amount or percentage was set before creating the
 * implementation, and name may stay null.
 */
package com.torlatro.sdk.feature.qrc.model

class QrcCheckoutDiscountBuilder {

    private var amount: Long? = null
    private var percentage: Double? = null
    private var name: String? = null

    fun amount(amount: Long) = apply {
        this.amount = amount
    }

    fun percentage(percentage: Double) = apply {
        this.percentage = percentage
    }

    fun name(name: String) = apply {
        this.name = name
    }

    fun build(): QrcCheckout.Discount {
        require(this.amount == null || this.percentage == null) {
            "Either amount or percentage allowed, not both"
        }
        require(this.percentage != null || this.amount != null) {
            "Either amount or percentage must be set"
        }
        return QrcCheckoutDiscountImpl(amount, percentage, name)
    }
}
