/*
 * Declares the lazily created logger that AudioPlayerWrapper uses for playback errors.
 */
@file:JvmName("AudioUtilsKt")

package com.torlatro.sdk.feature.cardreader.ui.util

import com.torlatro.sdk.commons.util.Log

internal val log: Log by lazy { Log.get("MediaPlayer") }
