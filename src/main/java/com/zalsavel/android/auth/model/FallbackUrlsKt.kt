/*
 * Builds two fixed tables that map a service name to a ServiceUrls holding one parsed address:
 * prodFallbackUrls uses the service.example hosts and testFallbackUrls mostly the
 * servicetest.example hosts. Both public functions send every entry through the private
 * createFallbackPair, which parses the string with the HttpUrl companion and wraps that single
 * result in a list for ServiceUrls.create. Nothing is cached or shared, so each call parses all 36
 * strings again and returns a new read-only map. The two tables carry the same 36 names in the
 * same order, so a name added to one must also be added to the other for both environments to
 * resolve it. The JvmName annotation makes Java callers see these functions as static methods of
 * FallbackUrlsKt rather than of the default FallbackUrlsKtKt.
 */
@file:JvmName("FallbackUrlsKt")

package com.zalsavel.android.auth.model

import com.zalsavel.android.net.HttpUrl

/**
 * At each call site the parameters of companion type receive the bare names HttpUrl and
 * ServiceUrls, which Kotlin resolves to those classes' companion objects, so parse and create here
 * are the companions' methods. The name becomes the map key unchanged, and the string is not
 * checked here: whatever parse returns for it goes into the one-element list as is. Because the
 * function is private, only the two table functions in this file can call it.
 */
private fun createFallbackPair(httpUrl: HttpUrl.Companion, url: String, serviceUrls: ServiceUrls.Companion, name: String): Pair<String, ServiceUrls>
        = Pair(name,
        serviceUrls.create(listOf(httpUrl.parse(url))))

/**
 * Returns the production table, built anew on every call, so two calls never hand back the same
 * instance. Some names share one address: OAUTH2_SERVICE and AUTHORIZATION_SERVICE both point at
 * the oauth host, and TRANSLATIONS and API both at secure.service.example/api. Each such name
 * still gets its own ServiceUrls, parsed separately from the same string.
 */
fun prodFallbackUrls(): Map<String, ServiceUrls> {
    // mapOf keeps the order written here when the map is iterated, and if a name were listed twice
    // the later pair would replace the earlier one without any error, so every key must stay
    // unique. Some hosts end with a trailing slash and some do not, and some carry a path such as
    // /mobile or /api; each string is passed on exactly as written.
    return mapOf(
            createFallbackPair(HttpUrl, "https://klarna.service.example", ServiceUrls, "KLARNA_SERVICE"),
            createFallbackPair(HttpUrl, "https://card-refund.service.example", ServiceUrls, "CARD_REFUND"),
            createFallbackPair(HttpUrl, "https://inventory.service.example", ServiceUrls, "INVENTORY_SERVICE"),
            createFallbackPair(HttpUrl, "https://reader-eu-west-1.payservice.example/mobile", ServiceUrls, "CARD_PAYMENT"),
            createFallbackPair(HttpUrl, "https://risk.service.example/kyc-gap-service", ServiceUrls, "KYC_GAP_SERVICE"),
            createFallbackPair(HttpUrl, "https://paybylink.service.example/", ServiceUrls, "PAYBYLINK_SERVICE"),
            createFallbackPair(HttpUrl, "https://login.service.example", ServiceUrls, "LOGIN_WEB"),
            createFallbackPair(HttpUrl, "https://business-details.service.example/", ServiceUrls, "REGISTRATION_WEB_V2"),
            createFallbackPair(HttpUrl, "https://oauth.service.example", ServiceUrls, "OAUTH2_SERVICE"),
            createFallbackPair(HttpUrl, "https://document-upload.service.example/", ServiceUrls, "DOCUMENT_UPLOAD_SERVICE"),
            createFallbackPair(HttpUrl, "https://checkout.service.example/", ServiceUrls, "CHECKOUT_SERVICE"),
            createFallbackPair(HttpUrl, "https://tracking.service.example", ServiceUrls, "TRACKING"),
            createFallbackPair(HttpUrl, "https://invoice.service.example/", ServiceUrls, "INVOICE_SERVICE"),
            createFallbackPair(HttpUrl, "https://image.service.example", ServiceUrls, "IMAGE_SERVICE"),
            createFallbackPair(HttpUrl, "https://giftcard.service.example/", ServiceUrls, "GIFTCARD_SERVICE"),
            createFallbackPair(HttpUrl, "https://cash-register.service.example", ServiceUrls, "CASH_REGISTER_SERVICE"),
            createFallbackPair(HttpUrl, "https://reports.service.example/", ServiceUrls, "MERCHANT_REPORTS"),
            createFallbackPair(HttpUrl, "https://layouts.service.example", ServiceUrls, "LAYOUT_SERVICE"),
            createFallbackPair(HttpUrl, "https://attestation.service.example/", ServiceUrls, "SAMSUNG_ATTESTATION"),
            createFallbackPair(HttpUrl, "https://registration.service.example/", ServiceUrls, "REGISTRATION_SERVICE"),
            createFallbackPair(HttpUrl, "https://my.service.example", ServiceUrls, "PORTAL"),
            createFallbackPair(HttpUrl, "https://subscription.service.example/", ServiceUrls, "SUBSCRIPTION_SERVICE"),
            createFallbackPair(HttpUrl, "https://secure.service.example/api", ServiceUrls, "TRANSLATIONS"),
            createFallbackPair(HttpUrl, "https://location.service.example", ServiceUrls, "LOCATION_SERVICE"),
            createFallbackPair(HttpUrl, "https://mobile.service.example/mobile/resources", ServiceUrls, "LOGGING_SERVICE"),
            createFallbackPair(HttpUrl, "https://oauth.service.example", ServiceUrls, "AUTHORIZATION_SERVICE"),
            createFallbackPair(HttpUrl, "https://products.service.example", ServiceUrls, "PRODUCT_LIBRARY_SERVICE"),
            createFallbackPair(HttpUrl, "https://shop.service.example/", ServiceUrls, "WEBSHOP_SERVICE"),
            createFallbackPair(HttpUrl, "https://product-search.service.example", ServiceUrls, "PRODUCT_SEARCH_SERVICE"),
            createFallbackPair(HttpUrl, "https://register.service.example/", ServiceUrls, "REGISTRATION_WEB"),
            createFallbackPair(HttpUrl, "https://secure.service.example/api", ServiceUrls, "API"),
            createFallbackPair(HttpUrl, "https://purchase.service.example/", ServiceUrls, "PURCHASE_SERVICE"),
            createFallbackPair(HttpUrl, "https://purchase-search.service.example/", ServiceUrls, "PURCHASE_SEARCH"),
            createFallbackPair(HttpUrl, "https://qrc.service.example", ServiceUrls, "QRC_SERVICE"),
            createFallbackPair(HttpUrl, "https://paypal-invoice.service.example", ServiceUrls, "PAYPAL_INVOICE_SERVICE"),
            createFallbackPair(HttpUrl, "https://paypal-contact.service.example", ServiceUrls, "PAYPAL_CONTACT_SERVICE")
    )
}

/**
 * Returns the test table, with the same names as prodFallbackUrls in the same order. Most entries
 * swap the service.example host for servicetest.example, while CARD_PAYMENT uses
 * payservicetest.example and PURCHASE_SEARCH uses altservicetest.example.
 */
fun testFallbackUrls(): Map<String, ServiceUrls> {
    // As in the production table, a repeated name would keep only its last address, and each call
    // parses all 36 strings again. OAUTH2_SERVICE and AUTHORIZATION_SERVICE again share one
    // address, here the oauth test host.
    return mapOf(
            createFallbackPair(HttpUrl, "https://klarna.servicetest.example", ServiceUrls, "KLARNA_SERVICE"),
            createFallbackPair(HttpUrl, "https://card-refund.servicetest.example", ServiceUrls, "CARD_REFUND"),
            createFallbackPair(HttpUrl, "https://inventory.servicetest.example", ServiceUrls, "INVENTORY_SERVICE"),
            createFallbackPair(HttpUrl, "https://reader-eu-west-1.payservicetest.example/mobile", ServiceUrls, "CARD_PAYMENT"),
            createFallbackPair(HttpUrl, "https://risk.servicetest.example/kyc-gap-service", ServiceUrls, "KYC_GAP_SERVICE"),
            createFallbackPair(HttpUrl, "https://paybylink.servicetest.example/", ServiceUrls, "PAYBYLINK_SERVICE"),
            createFallbackPair(HttpUrl, "https://login.servicetest.example", ServiceUrls, "LOGIN_WEB"),
            createFallbackPair(HttpUrl, "https://business-details.servicetest.example/", ServiceUrls, "REGISTRATION_WEB_V2"),
            createFallbackPair(HttpUrl, "https://oauth.servicetest.example", ServiceUrls, "OAUTH2_SERVICE"),
            createFallbackPair(HttpUrl, "https://document-upload.servicetest.example/", ServiceUrls, "DOCUMENT_UPLOAD_SERVICE"),
            createFallbackPair(HttpUrl, "https://checkout.servicetest.example/", ServiceUrls, "CHECKOUT_SERVICE"),
            createFallbackPair(HttpUrl, "https://tracking.servicetest.example", ServiceUrls, "TRACKING"),
            createFallbackPair(HttpUrl, "https://invoice.servicetest.example/", ServiceUrls, "INVOICE_SERVICE"),
            createFallbackPair(HttpUrl, "https://image.servicetest.example", ServiceUrls, "IMAGE_SERVICE"),
            createFallbackPair(HttpUrl, "https://giftcard.servicetest.example/", ServiceUrls, "GIFTCARD_SERVICE"),
            createFallbackPair(HttpUrl, "https://cash-register.servicetest.example", ServiceUrls, "CASH_REGISTER_SERVICE"),
            createFallbackPair(HttpUrl, "https://reports.servicetest.example/", ServiceUrls, "MERCHANT_REPORTS"),
            createFallbackPair(HttpUrl, "https://layouts.servicetest.example", ServiceUrls, "LAYOUT_SERVICE"),
            createFallbackPair(HttpUrl, "https://attestation.servicetest.example/", ServiceUrls, "SAMSUNG_ATTESTATION"),
            createFallbackPair(HttpUrl, "https://registration.servicetest.example/", ServiceUrls, "REGISTRATION_SERVICE"),
            createFallbackPair(HttpUrl, "https://my.servicetest.example", ServiceUrls, "PORTAL"),
            createFallbackPair(HttpUrl, "https://subscription.servicetest.example/", ServiceUrls, "SUBSCRIPTION_SERVICE"),
            createFallbackPair(HttpUrl, "https://secure.service.example/api", ServiceUrls, "TRANSLATIONS"),
            createFallbackPair(HttpUrl, "https://location.servicetest.example", ServiceUrls, "LOCATION_SERVICE"),
            createFallbackPair(HttpUrl, "https://mobile.servicetest.example/mobile/resources", ServiceUrls, "LOGGING_SERVICE"),
            createFallbackPair(HttpUrl, "https://oauth.servicetest.example", ServiceUrls, "AUTHORIZATION_SERVICE"),
            createFallbackPair(HttpUrl, "https://products.servicetest.example", ServiceUrls, "PRODUCT_LIBRARY_SERVICE"),
            createFallbackPair(HttpUrl, "https://shop.servicetest.example/", ServiceUrls, "WEBSHOP_SERVICE"),
            createFallbackPair(HttpUrl, "https://product-search.servicetest.example", ServiceUrls, "PRODUCT_SEARCH_SERVICE"),
            createFallbackPair(HttpUrl, "https://register.servicetest.example/", ServiceUrls, "REGISTRATION_WEB"),
            createFallbackPair(HttpUrl, "https://secure.servicetest.example/api", ServiceUrls, "API"),
            createFallbackPair(HttpUrl, "https://purchase.servicetest.example/", ServiceUrls, "PURCHASE_SERVICE"),
            createFallbackPair(HttpUrl, "https://purchase-search.altservicetest.example/", ServiceUrls, "PURCHASE_SEARCH"),
            createFallbackPair(HttpUrl, "https://qrc.servicetest.example", ServiceUrls, "QRC_SERVICE"),
            createFallbackPair(HttpUrl, "https://paypal-invoice.servicetest.example", ServiceUrls, "PAYPAL_INVOICE_SERVICE"),
            createFallbackPair(HttpUrl, "https://paypal-contact.servicetest.example", ServiceUrls, "PAYPAL_CONTACT_SERVICE")
    )
}
