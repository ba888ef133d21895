/*
 * Option states: the adapter switches between DEFAULT and SELECTED, and DISABLED turns the row's
 * enabled flag off.
 */
package com.zalsavel.ui.components.select

enum class OttoSelectOptionState {
    DEFAULT, SELECTED, DISABLED
}
