package com.torlatro.sdk.core.user.shadow

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Settings left out of the JSON read as their defaults (every flag false).
 */
@Serializable
internal data class OrganizationSettingsDto(
    @SerialName("customers") val customersSettings: CustomersSettingsDto? = null,
    @SerialName("invoice") val invoiceSettings: InvoiceSettingsDto? = null,
    @SerialName("receipt") val receiptSettings: ReceiptSettingsDto? = null,
    @SerialName("paymentLink") val paymentLinkSettings: PaymentLinkSettingsDto? = null,
    @SerialName("cashRegister") val cashRegisterSettings: CashRegisterSettingsDto? = null,
    @SerialName("cashRegisterTss") val cashRegisterTss: CashRegisterTssDto? = null,
    @SerialName("klarnaInStore") val klarnaInStoreSettings: KlarnaInStoreSettingsDto? = null,
    @SerialName("keyIn") val keyInSettings: KeyInSettingsDto? = null,
    @SerialName("giftCard") val giftCardSettings: GiftCardSettingsDto? = null,
    @SerialName("payPalQrc") val payPalQrcSettings: PayPalQrcSettingsDto? = null,
    @SerialName("venmoQrc") val venmoQrcSettings: VenmoQrcSettingsDto? = null,
)
