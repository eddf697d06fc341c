/*
 * Declares the player contract that ExoMediaPlayer implements: loading media sources, registering
 * listeners, controlling playback and reading its state. Its Listener makes onStateChanged and
 * onPrepare optional, while onError and onPlayWhenReadyChanged must be implemented.
 */
package player

import com.google.android.exoplayer2.Player
import media.MediaSourceInfo

interface MediaPlayer {
    fun notifyListeners(listener: (Listener) -> Unit)
    fun getPlayer(): Player
    fun addMediaSource(mediaSource: MediaSourceInfo)

    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)
    fun getPlayWhenReady(): Boolean
    fun getPlaybackState(): Int

    fun pause()

    fun play()

    fun prepare()

    fun release()

    interface Listener {
        fun onStateChanged() {
        }

        fun onError(player: MediaPlayer?, errorMessage: CharSequence?)

        fun onPrepare(player: MediaPlayer?) {
        }

        fun onPlayWhenReadyChanged(player: MediaPlayer?, isBuffering: Boolean)
    }
}
