package com.torlatro.sdk.feature.qrc.model

/**
 * Builder for creating instances of [QrcCheckout]
 */
class QrcCheckoutBuilder {

    /**
     * A null field means it was never set. build() rejects missing products or amount, while
     * discounts, serviceCharge and references may stay null.
     */
    private var products: List<QrcCheckout.Product>? = null
    private var discounts: List<QrcCheckout.Discount>? = null
    private var serviceCharge: QrcCheckout.ServiceCharge? = null
    private var references: QrcReferences? = null
    private var amount: Long? = null

    /**
     * add a [QrcCheckout.Product] to the checkout
     */
    fun addProduct(product: QrcCheckout.Product) = apply {
        // Each call makes a new list. Products that were added earlier are kept, and a list passed
        // to products() is extended, not changed in place.
        products = products.orEmpty() + product
    }

    /**
     * add a [QrcCheckout.Discount] to the checkout
     */
    fun addDiscount(discount: QrcCheckout.Discount) = apply {
        discounts = discounts.orEmpty() + discount
    }

    /**
     * set products as [List] of [QrcCheckout.Product]
     *
     * @param products the products list to set
     */
    fun products(products: List<QrcCheckout.Product>) = apply {
        // This replaces any products added before. An empty list still passes build().
        this.products = products
    }

    /**
     * set discounts as [List] of [QrcCheckout.Discount]
     *
     * @param discounts the discounts list to set
     */
    fun discounts(discounts: List<QrcCheckout.Discount>) = apply {
        this.discounts = discounts
    }

    /**
     * set the [QrcCheckout.ServiceCharge] of the checkout
     *
     * @param serviceCharge the [QrcCheckout.ServiceCharge] to set
     */
    fun serviceCharge(serviceCharge: QrcCheckout.ServiceCharge) = apply {
        this.serviceCharge = serviceCharge
    }

    /**
     * set the [QrcReferences] for the checkout
     *
     * @param references references to set
     */
    fun references(references: QrcReferences) = apply {
        this.references = references
    }

    /**
     * set the amount of the checkout
     *
     * @param amount amount to set
     */
    fun amount(amount: Long) = apply {
        // Nothing here checks the amount against the product prices.
        this.amount = amount
    }

    /**
     * @return a new instance of [QrcCheckout]
     */
    fun build(): QrcCheckout = QrcCheckoutImpl(
        products = products ?: throw IllegalArgumentException("This field is mandatory"),
        discounts = discounts,
        serviceCharge = serviceCharge,
        references = references,
        amount = amount ?: throw IllegalArgumentException("This field is mandatory")
    )
}
