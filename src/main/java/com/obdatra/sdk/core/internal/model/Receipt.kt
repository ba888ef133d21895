/*
 * One receipt element: a required type string, with layout and text fields null when unset.
 */
package com.obdatra.sdk.core.internal.model

data class Receipt(
  val type: String,
  val align: String? = null,
  val size: Int? = null,
  val title: String? = null,
  val data: String? = null,
  val bold: Boolean? = null,
  val left_data: String? = null,
  val right_data: String? = null
)
