package com.torlatro.sdk.feature.cardreader.payment

interface CardPaymentApp {
    /**
     * @return App name
     */
    val name: String
    /**
     * @return App id
     */
    val id: Int
}
