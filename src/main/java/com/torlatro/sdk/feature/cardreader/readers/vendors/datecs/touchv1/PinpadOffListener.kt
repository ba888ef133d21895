/*
 * Type returned by the pinpad-off listener factory used by sockets.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

interface PinpadOffListener
