/*
 * Exposes a lazily created ReadersInfoLoader logger as an extension property on Log's companion.
 */
@file:JvmName("ReadersInfoLoaderKt")

package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.commons.util.Log

private val readersInfoLoaderDelegate = lazy { Log.get("ReadersInfoLoader") }
internal val Log.Companion.ReadersInfoLoader by readersInfoLoaderDelegate
