/*
 * Holds a merchant's identifying, tax, address and contact details plus a GeoCode; every field is
 * nullable, so any may be absent.
 */
package com.obdatra.sdk.core.internal.model

data class Merchant(
        val id: String?,
        val name: String?,
        val company_number: String?,
        val tax_vat_number: String?,
        val address_line_1: String?,
        val address_line_2: String?,
        val city: String?,
        val region: String?,
        val country: String?,
        val phone: String?,
        val geocode: GeoCode?
)
