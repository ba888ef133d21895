package com.zalsavel.ui.components.callbacks

/**
 * Told when a component's own animation has ended.
 */
fun interface ComponentAnimationListeners {
    fun onAnimationEnd()
}
