/*
 * The two layouts the activation screens choose between.
 */
package com.torlatro.sdk.feature.qrc.ui.activation

enum class ActivationLayoutType {
    Accessibility, Default
}
