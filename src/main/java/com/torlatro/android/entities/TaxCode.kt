/*
 * Exposes a nullable code and label; calling TaxCode(code, label) on the companion builds an
 * internal TaxCodeImpl.
 */
package com.torlatro.android.entities

interface TaxCode {

    val code: String?
    val label: String?

    companion object : (String?, String?) -> TaxCode {
        override fun invoke(code: String?, label: String?): TaxCode {
            return TaxCodeImpl(code = code, label = label)
        }
    }
}
