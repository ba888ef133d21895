/*
 * Exposes one shared logger on Log's companion, built lazily on first use.
 */
package com.torlatro.sdk.feature.cardreader.models.readers

import com.torlatro.sdk.commons.util.Log

/**
 * Logger instance for ReadersSettingsViewModel.
 */
public val Log.Companion.readersSettingsViewModel: Log by lazy {
    // Runs only on first access; later reads return the same instance.
    Log["ReadersSettingsViewModel"].apply { enabled = true }
}
