/*
 * Internal data class holding the three flags, with structural equals and hashCode.
 */
package com.torlatro.android.entities

internal data class KlarnaInStoreSettingsImpl(
        override val isEnabled: Boolean,
        override val isCheckoutEnabled: Boolean,
        override val isActivated: Boolean
) : KlarnaInStoreSettings
