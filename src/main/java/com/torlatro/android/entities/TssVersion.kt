/*
 * Defines the single constant V2, so it is the only possible value.
 */
package com.torlatro.android.entities

enum class TssVersion {
    V2
}
