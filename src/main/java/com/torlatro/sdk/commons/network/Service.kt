package com.torlatro.sdk.commons.network

/**
 * Backend services the SDK talks to; [serviceName] is the key of the service's URLs in the
 * user's service list.
 */
enum class Service(val serviceName: String) {
    CardPayment("CARD_PAYMENT"),
    Api("API"),
}
