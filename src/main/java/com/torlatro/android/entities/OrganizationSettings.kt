/*
 * Gathers the organization's eleven per-feature settings objects into one read-only interface,
 * built through the companion factory, which hands every argument to OrganizationSettingsImpl.
 * Callers first build each sub-settings value, often through that type's own companion factory,
 * then pass all eleven here and get back one value exposing each as a property.
 */
package com.torlatro.android.entities

interface OrganizationSettings {
    val customersSettings: CustomersSettings

    val invoiceSettings: InvoiceSettings
    val receiptSettings: ReceiptSettings
    val paymentLinkSettings: PaymentLinkSettings
    val cashRegisterSettings: CashRegisterSettings
    val cashRegisterTss: CashRegisterTss
    val klarnaInStoreSettings: KlarnaInStoreSettings
    val keyInSettings: KeyInSettings
    val giftCardSettings: GiftCardSettings
    val payPalQrcSettings: PayPalQrcSettings
    val venmoQrcSettings: VenmoQrcSettings

    /**
     * The function type fixes the argument order, and it differs from the property order above:
     * receipt settings come last here, so positional calls must follow this list.
     */
    companion object : (
        CustomersSettings,
        InvoiceSettings,
        PaymentLinkSettings,
        CashRegisterSettings,
        CashRegisterTss,
        KlarnaInStoreSettings,
        KeyInSettings,
        GiftCardSettings,
        PayPalQrcSettings,
        VenmoQrcSettings,
        ReceiptSettings
    ) -> OrganizationSettings {
        /**
         * Forwards each argument to OrganizationSettingsImpl in exactly the order it receives
         * them.
         */
        override operator fun invoke(
            customersSettings: CustomersSettings,
            invoiceSettings: InvoiceSettings,
            paymentLinkSettings: PaymentLinkSettings,
            cashRegisterSettings: CashRegisterSettings,
            cashRegisterTss: CashRegisterTss,
            klarnaInStoreSettings: KlarnaInStoreSettings,
            keyInSettings: KeyInSettings,
            giftCardSettings: GiftCardSettings,
            payPalQrcSettings: PayPalQrcSettings,
            venmoQrcSettings: VenmoQrcSettings,
            receiptSettings: ReceiptSettings
        ): OrganizationSettings = OrganizationSettingsImpl(
            customersSettings,
            invoiceSettings,
            paymentLinkSettings,
            cashRegisterSettings,
            cashRegisterTss,
            klarnaInStoreSettings,
            keyInSettings,
            giftCardSettings,
            payPalQrcSettings,
            venmoQrcSettings,
            receiptSettings
        )
    }
}
