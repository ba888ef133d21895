package com.landavik.digitax.core.api.digitax.messages

/**
 * Only blockNumber is required; the other fields default to null when a block leaves them out.
 */
data class TariffBlock(
    val blockNumber: Int, // Assume 8-bit
    val number: Int? = null, // Assume 16-bit
    val km: Int? = null, // Assume 16-bit - cost per km in smallest currency unit, f.ex. cents or ören, depending on currency
    val hour: Int? = null, // Assume 16-bit - cost per h in smallest currency unit, f.ex. cents or ören, depending on currency
    val start: Int? = null, // Assume 16-bit
)
