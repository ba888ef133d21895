/*
 * Models the accessibility state of a payment: two singletons for not requested and requested, and
 * two classes that each carry a high-contrast mode type.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.HighContrastModeType

sealed class AccessibilityMode {
    object NotRequested : AccessibilityMode() {
        override fun equals(other: Any?) = other === this
    }

    object Requested : AccessibilityMode() {
        override fun equals(other: Any?) = other === this
    }

    /**
     * Equal only to another HighContrast with an equal type, and hashCode follows the type. A
     * SpeechMode with the same type is not equal, though its hash is the same.
     */
    class HighContrast(val type: HighContrastModeType) : AccessibilityMode() {
        override fun equals(other: Any?) =
            other is HighContrast && other.type == type

        override fun hashCode() = type.hashCode()
    }

    class SpeechMode(val type: HighContrastModeType) : AccessibilityMode() {
        override fun equals(other: Any?) =
            other is SpeechMode && other.type == type

        override fun hashCode() = type.hashCode()
    }
}
