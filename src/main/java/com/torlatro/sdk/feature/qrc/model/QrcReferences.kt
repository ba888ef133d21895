package com.torlatro.sdk.feature.qrc.model

/**
 * External references of a checkout, built with [QrcReferencesBuilder].
 */
abstract class QrcReferences : BaseQrcReferences
