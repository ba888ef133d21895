/*
 * Gives the ids of the four option buttons, filled in this order by TippingOptionFragment.
 */
package com.torlatro.sdk.feature.tipping.ui

internal val OPTIONS_BUTTONS_ID = listOf(
    R.id.tipping_custom_amount_option_1,
    R.id.tipping_custom_amount_option_2,
    R.id.tipping_custom_amount_option_3,
    R.id.tipping_custom_amount_option_4
)
