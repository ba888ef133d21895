package com.torlatro.sdk.feature.cardreader.models.readers

import com.torlatro.sdk.commons.util.Log

/**
 * Logger instance for ReadersSettingsViewModel.
 */
public val Log.Companion.ReadersSettingsViewModel: Log by lazy {
    // Built once on first access, with logging switched on here.
    val log = Log["ReadersSettingsViewModel"].apply { isEnabled = true }
    log
}
