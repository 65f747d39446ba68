/*
 * Drives one looping asset through at most two MediaPlayer instances: load prepares a new one
 * asynchronously in pending, while the prepared one in player keeps serving every playback and
 * volume call. Once preparation succeeds, the new player takes over and the old one is released.
 * On failure only the new one is dropped, so an earlier sound keeps playing. The last volume is
 * remembered, so a later load starts at it.
 */
package com.bellatia.pomocat.audiolooper

import android.content.Context
import android.media.MediaPlayer
import java.io.IOException

/** A looping player for one sound from the app's assets, on Android's MediaPlayer. */
class AudioPlayer(private val context: Context) {

    // The prepared player that play, pause and stop act on
    private var player: MediaPlayer? = null
    // A player that load is still preparing; it takes the place of the old one once prepared
    private var pending: MediaPlayer? = null
    private var volume = 1f

    /** Load an asset, calling back true once it is prepared, false when it can't be. */
    fun load(assetPath: String, onLoaded: (Boolean) -> Unit) {
        pending?.release()
        val next = MediaPlayer()
        pending = next
        val fail = {
            next.release()
            pending = null
            onLoaded(false)
        }
        next.setOnPreparedListener {
            // Cleared so that a later error on what is now the current player can't release it
            // through fail.
            next.setOnErrorListener(null)
            next.setVolume(volume, volume)
            player?.release()
            player = next
            pending = null
            onLoaded(true)
        }
        next.setOnErrorListener { _, _, _ ->
            fail()
            // Returning true marks the error as handled, so MediaPlayer doesn't go on to call an
            // OnCompletionListener.
            true
        }
        try {
            context.assets.openFd(assetPath).use {
                next.setDataSource(it.fileDescriptor, it.startOffset, it.length)
            }
            next.isLooping = true
            next.prepareAsync()
        } catch (e: IOException) {
            fail()
        }
    }

    fun play() {
        player?.start()
    }

    fun pause() {
        player?.takeIf { it.isPlaying }?.pause()
    }

    /** Halt and rewind, so that the next play starts from the beginning. */
    fun stop() {
        pause()
        player?.seekTo(0)
    }

    fun setVolume(volume: Float) {
        this.volume = volume
        player?.setVolume(volume, volume)
    }

    fun isPlaying(): Boolean = player?.isPlaying == true

    fun release() {
        pending?.release()
        player?.release()
        pending = null
        player = null
    }
}
