/*
 * Sealed marker, so only same-package tag classes in this module can implement it.
 */
package com.torlatro.sdk.feature.tipping.core.v3

sealed interface TippingEventTag
