/*
 * Pairs a tariff number with a fixedPrice flag that defaults to false.
 */
package com.landavik.digitax.core.model

data class Tariff(val value: Int, val fixedPrice: Boolean = false)
