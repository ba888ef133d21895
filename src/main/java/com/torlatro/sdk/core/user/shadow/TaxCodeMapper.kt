/*
 * Copies code and label, nulls included, from a TaxCodeDto into TaxCode.
 */
package com.torlatro.sdk.core.user.shadow

import com.torlatro.android.entities.TaxCode

internal class TaxCodeMapper {
    fun map(from: TaxCodeDto): TaxCode {
        return TaxCode(code = from.code, label = from.label)
    }
}
