/*
 * Names three update modes, Manual, Simple and Detailed, as plain enum values.
 */
package com.landavik.digitax.core

enum class UpdateMethod {
    Manual,
    Simple,
    Detailed
}
