/*
 * Plays one file or URL, given by the media system property, through ExoMediaPlayer under
 * Robolectric, with a PlayerControlView in an Activity as its controller. A listener prints each
 * playback state and any error. A click on the play/pause button starts playback. The host clock
 * is then stepped until playback ends or fails, and the position and duration texts are printed
 * whenever either changes.
 */
package example

import android.app.Activity
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.google.android.exoplayer2.Player
import media.MediaSourceInfo
import media.TestMedia
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import player.ExoMediaPlayer
import player.MediaPlayer
import s4.Id
import ui.PlayerControlView
import java.io.File

/**
 * The library as an app uses it: a control view in an Activity drives a player through one item.
 * Run: mvn -q test -Dtest=PlayerExample -Dmedia=<file path or URL>
 */
@RunWith(RobolectricTestRunner::class)
class PlayerExample {
    @Test
    fun play() {
        val media = System.getProperty("media")
        if (media.isNullOrEmpty()) {
            println("Usage: mvn -q test -Dtest=PlayerExample -Dmedia=<file path or URL>")
            return
        }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val controlView = PlayerControlView(activity, null, 0, null)
        activity.setContentView(controlView)
        val mediaPlayer = ExoMediaPlayer.Builder(activity).build()
        controlView.player = mediaPlayer

        var failed = false
        mediaPlayer.addListener(object : MediaPlayer.Listener {
            override fun onStateChanged() {
                // Player states run from 1 for idle to 4 for ended, so index 0 of this list is
                // never read.
                println("state: " + listOf("", "idle", "buffering", "ready", "ended")[mediaPlayer.getPlaybackState()])
            }

            override fun onError(player: MediaPlayer?, errorMessage: CharSequence?) {
                println("error: $errorMessage")
                failed = true
            }

            override fun onPlayWhenReadyChanged(player: MediaPlayer?, isBuffering: Boolean) {
            }
        })
        // Any value containing a scheme separator is parsed as a URL; anything else is taken as a
        // local file path.
        val uri = if (media.contains("://")) Uri.parse(media) else Uri.fromFile(File(media))
        mediaPlayer.addMediaSource(MediaSourceInfo(uri))
        mediaPlayer.prepare()
        controlView.findViewById<View>(Id.playPause)!!.performClick()

        var shown = ""
        // At 10 ms a step, 100,000 steps allow up to 1,000 seconds of simulated playback before
        // the loop gives up.
        TestMedia.runUntil(mediaPlayer, maxSteps = 100_000) {
            val texts = controlView.findViewById<TextView>(Id.position)!!.text.toString() + " / " +
                controlView.findViewById<TextView>(Id.duration)!!.text
            if (texts != shown) {
                shown = texts
                println("controls: $texts")
            }
            failed || mediaPlayer.getPlaybackState() == Player.STATE_ENDED
        }
        mediaPlayer.release()
    }
}
