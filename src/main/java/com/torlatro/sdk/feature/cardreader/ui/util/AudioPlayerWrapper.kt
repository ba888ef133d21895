/*
 * Plays one of two bundled sounds through one reusable MediaPlayer. playAudio stops and resets the
 * player, loads the raw resource and prepares it asynchronously, and the prepared listener then
 * starts playback. dispose releases the player at once when it is idle; otherwise it sets a flag
 * so the completion listener releases it when the sound ends.
 */
package com.torlatro.sdk.feature.cardreader.ui.util

import android.content.Context
import android.media.MediaPlayer
import com.torlatro.sdk.feature.cardreader.ui.R

internal class AudioPlayerWrapper {

    private val player = MediaPlayer().apply {
        setOnErrorListener { _, what, extra ->
            log.e("mediaplayer error: $what:$extra")
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener.
            true
        }
        setOnPreparedListener {
            start()
        }
        setOnCompletionListener {
            if (shouldReleaseOnCompletion) {
                it.release()
            }
        }
        isLooping = false
        setVolume(1F, 1F)
    }

    private var shouldReleaseOnCompletion = false

    fun dispose() {
        if (player.isPlaying.not()) {
            player.release()
        } else {
            shouldReleaseOnCompletion = true
        }
    }

    fun playAudio(context: Context, sound: Sound, releaseOnCompletion: Boolean = false) {
        try {
            if (player.isPlaying) {
                player.stop()
            }
            // reset brings the player back to the idle state, which is the only state where
            // setDataSource is allowed.
            player.reset()
            shouldReleaseOnCompletion = releaseOnCompletion
            val file = when (sound) {
                Sound.TRANSACTION_COMPLETE -> context.resources.openRawResourceFd(R.raw.payment_done)
                Sound.TRANSACTION_CANCELLED -> context.resources.openRawResourceFd(R.raw.payment_cancelled)
            }
            player.setDataSource(file.fileDescriptor, file.startOffset, file.length)
            player.prepareAsync()
            file.close()
        } catch (e: Exception) {
            log.e("Error when preparing and playing sound", e)
        }
    }
}
