/*
 * Stores both nullable strings in a data class, so equality compares both.
 */
package com.torlatro.android.entities

internal data class TaxCodeImpl(
    override val code: String?,
    override val label: String?
) : TaxCode
