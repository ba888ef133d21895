package com.torlatro.sdk.feature.qrc.model

/**
 * Builder for [QrcCheckout.ServiceCharge]; the code only creates it through
 * [QrcCheckout.ServiceCharge.builder].
 */
class QrcCheckoutServiceChargeBuilder
