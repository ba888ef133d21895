/*
 * Defines the Venmo activation info provider contract and its factory, which takes a Context.
 */
package com.torlatro.sdk.feature.qrc.venmo.activation

import android.content.Context
import com.torlatro.sdk.feature.qrc.ui.activation.QrcActivationInfoProvider

public interface VenmoQrcActivationInfoProvider : QrcActivationInfoProvider {
    /**
     * Empty companion lets callers write VenmoQrcActivationInfoProvider.create(context).
     */
    public companion object
}

public fun VenmoQrcActivationInfoProvider.Companion.create(context: Context): VenmoQrcActivationInfoProvider =
    VenmoQrcActivationInfoProviderImpl(context)
