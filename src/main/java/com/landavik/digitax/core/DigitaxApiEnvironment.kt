/*
 * Names the three API environments: production, development, or a custom one.
 */
package com.landavik.digitax.core

enum class DigitaxApiEnvironment {
    Prod, Dev, Custom
}
