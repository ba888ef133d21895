/*
 * Immutable implementation of Access holding one nullable string per field; as a data class it
 * compares by value and supports copy.
 */
package com.torlatro.android.entities

internal data class AccessImpl(
    override val eMoney: String?,
    override val apiMerchantDbaData: String?,
    override val apiOrganization: String?,
    override val invoice: String?,
    override val cashRegister: String?,
    override val library: String?,
    override val accountSettings: String?,
    override val extendedReportInsights: String?
) : Access
