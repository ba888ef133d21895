/*
 * Wraps the ordered list of pages shown by the activation pager.
 */
package com.torlatro.sdk.feature.qrc.ui.activation

class ActivationPagerContent(val items: List<ActivationPagerItem>)
