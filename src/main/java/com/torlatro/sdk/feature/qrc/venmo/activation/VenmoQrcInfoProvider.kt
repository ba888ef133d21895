/*
 * Defines the Venmo QRC info provider contract and its factory, which takes a Context.
 */
package com.torlatro.sdk.feature.qrc.venmo.activation

import android.content.Context
import com.torlatro.sdk.feature.qrc.ui.activation.QrcInfoProvider

public interface VenmoQrcInfoProvider : QrcInfoProvider {
    public companion object
}

/**
 * Callers see only the interface type returned here.
 */
public fun VenmoQrcInfoProvider.Companion.create(context: Context): VenmoQrcInfoProvider =
    VenmoQrcInfoProviderImpl(context)
