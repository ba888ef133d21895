/*
 * Defines exactly two modes, INCLUSIVE and EXCLUSIVE, with no other values.
 */
package com.torlatro.android.entities

enum class TaxationMode {
    INCLUSIVE,
    EXCLUSIVE
}
