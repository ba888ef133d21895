package com.torlatro.sdk.feature.cardreader.payment

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A custom way to set the available tipping percentage options for the default tipping style.
 *
 * When using this class with different readers, the values are coerced to the maximum tipping percentage available on
 * that specific reader.
 *
 * @property option1 First tipping percentage value. Valid values range from 1 until the max percentage.
 * @property option2 Second tipping percentage value. Valid values range from 1 until the max percentage.
 * @property option3 Third tipping percentage value. Valid values range from 1 until the max percentage.
 */
@Parcelize
data class TippingPercentageOptions(
    val option1: Int,
    val option2: Int,
    val option3: Int
) : Parcelable {

    /**
     * Each option is clamped to 1..maxPercentage. For example, with max 25, options (0, 15, 40)
     * become (1, 15, 25). A maxPercentage below 1 makes coerceIn throw IllegalArgumentException.
     */
    fun getOptions(maxPercentage: Int): List<Int> {
        return listOf(
            option1.coerceIn(1, maxPercentage),
            option2.coerceIn(1, maxPercentage),
            option3.coerceIn(1, maxPercentage)
        )
    }
}
