package com.torlatro.sdk.feature.qrc.model

import kotlinx.parcelize.Parcelize

/**
 * References as read back from a payment; unlike [QrcReferencesBuilder] it applies no key or size
 * rules.
 */
@Parcelize
internal class QrcReferencesInternal(private val data: Map<String, String>) : BaseQrcReferences, Map<String, String> by data
