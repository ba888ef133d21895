package com.torlatro.sdk.core.user.shadow

import com.torlatro.android.entities.CountryId
import com.torlatro.android.entities.CurrencyId
import com.torlatro.android.entities.OrganizationSettings
import com.torlatro.android.entities.TssVersion
import com.torlatro.android.entities.UserInfo

internal class UserInfoMapper(
    private val customersSettingsMapper: CustomerSettingsMapper = CustomerSettingsMapper(),
    private val invoiceSettingsMapper: InvoiceSettingsMapper = InvoiceSettingsMapper(),
    private val paymentLinkSettingsMapper: PaymentLinkSettingsMapper = PaymentLinkSettingsMapper(),
    private val cashRegisterSettingsMapper: CashRegisterSettingsMapper = CashRegisterSettingsMapper(),
    private val cashRegisterTssMapper: CashRegisterTssMapper = CashRegisterTssMapper(),
    private val klarnaInStoreSettingsMapper: KlarnaInStoreSettingsMapper = KlarnaInStoreSettingsMapper(),
    private val keyInSettingsMapper: KeyInSettingsMapper = KeyInSettingsMapper(),
    private val giftCardSettingsMapper: GiftCardSettingsMapper = GiftCardSettingsMapper(),
    private val payPalQrcSettingsMapper: PayPalQrcSettingsMapper = PayPalQrcSettingsMapper(),
    private val venmoQrcSettingsMapper: VenmoQrcSettingsMapper = VenmoQrcSettingsMapper(),
    private val receiptSettingsMapper: ReceiptSettingsMapper = ReceiptSettingsMapper(),
) {

    /**
     * A currency the SDK does not know reads as UNKNOWN and an unknown country as null; absent
     * feature lists read as empty.
     */
    fun map(from: UserInfoShadow): UserInfo = UserInfo(
        userUUID = from.userUUID,
        organizationUUID = from.organizationUUID,
        publicName = from.publicName,
        imageUrlTemplate = from.imageUrlTemplate,
        timeZoneId = from.timeZoneId,
        countryId = CountryId.values().firstOrNull { it.name == from.countryId },
        currency = from.currency ?: CurrencyId.UNKNOWN,
        terminalLocale = from.terminalLocale,
        betaFeatures = from.betaFeatures.orEmpty(),
        features = from.features.orEmpty(),
        access = from.access?.let {
            com.torlatro.android.entities.AccessImpl(
                it.eMoney, it.apiMerchantDbaData, it.apiOrganization, it.invoice,
                it.cashRegister, it.library, it.accountSettings, it.extendedReportInsights,
            )
        },
        organizationSettings = from.organizationSettings?.let { map(it) },
        gratuityAmountMaxPercentage = from.gratuityAmountMaxPercentage,
        manualAppEvents = from.manualAppEvents,
    )

    private fun map(from: OrganizationSettingsDto): OrganizationSettings = OrganizationSettings(
        customersSettingsMapper.map(from.customersSettings ?: CustomersSettingsDto()),
        invoiceSettingsMapper.map(from.invoiceSettings ?: InvoiceSettingsDto()),
        paymentLinkSettingsMapper.map(from.paymentLinkSettings ?: PaymentLinkSettingsDto()),
        cashRegisterSettingsMapper.map(from.cashRegisterSettings ?: CashRegisterSettingsDto()),
        cashRegisterTssMapper.map(from.cashRegisterTss ?: CashRegisterTssDto(TssVersion.V2)),
        klarnaInStoreSettingsMapper.map(from.klarnaInStoreSettings ?: KlarnaInStoreSettingsDto()),
        keyInSettingsMapper.map(from.keyInSettings ?: KeyInSettingsDto()),
        giftCardSettingsMapper.map(from.giftCardSettings ?: GiftCardSettingsDto()),
        payPalQrcSettingsMapper.map(from.payPalQrcSettings ?: PayPalQrcSettingsDto()),
        venmoQrcSettingsMapper.map(from.venmoQrcSettings ?: VenmoQrcSettingsDto()),
        receiptSettingsMapper.map(from.receiptSettings ?: ReceiptSettingsDto()),
    )
}
