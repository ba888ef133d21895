/*
 * Declares a lazily created log for the Datecs V1 bonder.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.util.Log

val Log.Companion.DatecsV1Bonder by lazy { Log.get("DatecsV1Bonder") }
