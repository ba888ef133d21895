package com.torlatro.sdk.core.requirements

/**
 * Prefixed with the fragment name so the key cannot clash with other extras.
 */
private const val EXTRA_REQUIREMENTS = "RequirementsFragment:EXTRA_REQUIREMENTS"
