/*
 * Functional interface, so a Kotlin lambda can implement onCTAClicked and receive the View.
 */
package com.zalsavel.ui.components.emptystate

fun interface EmptyStateComponentCallbacks {
    fun onCTAClicked(view: android.view.View)
}
