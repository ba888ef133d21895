/*
 * Turns an amount into a one-product checkout: 500 gives one "Total Amount" item priced 500 and a
 * checkout amount of 500.
 */
@file:JvmName("QrcActionKt")

package com.torlatro.sdk.feature.qrc

import com.torlatro.sdk.feature.qrc.model.QrcCheckout

fun Long.toQrcCheckout() = QrcCheckout.builder()
  .addProduct(
    product = QrcCheckout.Product.builder()
      .name("Total Amount")
      .unitPrice(this)
      .quantity(1.0)
      .build(),
  )
  .amount(this)
  .build()
