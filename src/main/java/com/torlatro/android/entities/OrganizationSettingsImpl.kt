package com.torlatro.android.entities

internal data class OrganizationSettingsImpl(
    override val customersSettings: CustomersSettings,
    override val invoiceSettings: InvoiceSettings,
    override val paymentLinkSettings: PaymentLinkSettings,
    override val cashRegisterSettings: CashRegisterSettings,
    override val cashRegisterTss: CashRegisterTss,
    override val klarnaInStoreSettings: KlarnaInStoreSettings,
    override val keyInSettings: KeyInSettings,
    override val giftCardSettings: GiftCardSettings,
    override val payPalQrcSettings: PayPalQrcSettings,
    override val venmoQrcSettings: VenmoQrcSettings,
    override val receiptSettings: ReceiptSettings,
) : OrganizationSettings
