/*
 * Exposes a reader's observable state and accepts commands, each returning a Boolean.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

import com.torlatro.sdk.commons.state.State

interface Reader {
    val state: State<ReaderState>
    fun command(command: ReaderCommand): Boolean

    companion object
}
