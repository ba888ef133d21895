/*
 * Holds the shared feature instance read by InternalDependencyHolder.instance.
 */
package com.torlatro.sdk.feature.cardreader.ui

@Volatile
internal var delegate: CardReaderFeatureImpl? = null
