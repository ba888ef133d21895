/*
 * Holds build flags; name is "External" when public, otherwise "Internal".
 */
package com.torlatro.sdk.extensions

class Flavor(
    val isDebug: Boolean,
    val isPublic: Boolean = false)
{
    val name = if (isPublic) "External" else "Internal"
}
