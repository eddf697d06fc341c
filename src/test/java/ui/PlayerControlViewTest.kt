/*
 * Drives PlayerControlView in a Robolectric Activity, wired to an ExoMediaPlayer playing generated
 * WAV files. It checks that buttons, media keys and the DefaultTimeBar reach the player, and that
 * texts, icons, ad markers and auto-hide follow the player's state. A visibility listener records
 * visibility and progress callbacks into heard. idle advances only the main looper, which runs the
 * view's timers; TestMedia.runUntil also steps the playback looper when the player has to reach a
 * state.
 */
package ui

import android.app.Activity
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.CompositeMediaSource
import com.google.android.exoplayer2.source.MediaPeriod
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.ads.AdPlaybackState
import com.google.android.exoplayer2.source.ads.SinglePeriodAdTimeline
import com.google.android.exoplayer2.ui.DefaultTimeBar
import com.google.android.exoplayer2.upstream.Allocator
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.TransferListener
import media.TestMedia
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import player.ExoMediaPlayer
import s4.Drawable
import s4.Id
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerControlViewTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * The view is created without a player, so tests can check how it looks before one is set.
     */
    private val view = PlayerControlView(activity, null, 0, null).also { activity.setContentView(it) }
    private val player = ExoMediaPlayer.Builder(activity).build()
    /**
     * A getter rather than a stored value, so each use asks ExoMediaPlayer for the player it holds
     * at that moment.
     */
    private val exoPlayer get() = player.getPlayer()
    private val timeBar get() = view.findViewById<DefaultTimeBar>(Id.timeBar)!!
    private val heard = mutableListOf<String>()

    init {
        view.addVisibilityListener(object : PlayerControlView.VisibilityListener {
            override fun onVisibilityChanged(visibility: Int, changedVisibility: Int) {
                heard += "visibility $visibility $changedVisibility"
            }

            override fun onProgressUpdate(position: Long, bufferedPosition: Long) {
                // Only whether buffering has reached the position is recorded, since the buffered
                // amount depends on how fast loading runs.
                heard += "progress $position ${bufferedPosition >= position}"
            }
        })
    }

    private fun button(id: Int) = view.findViewById<ImageButton>(id)!!
    private fun icon(id: Int) = shadowOf(button(id).drawable).createdFromResId
    private fun text(id: Int) = view.findViewById<TextView>(id)!!.text.toString()
    /**
     * idleFor runs the main-looper tasks that fall due within ms of simulated time; with 0 it runs
     * only tasks that are already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * A repeat count above 0 marks an event from a held key, which the headset hook case relies
     * on.
     */
    private fun key(code: Int, repeat: Int = 0) =
        view.dispatchMediaKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, repeat))
    /**
     * Sends keys straight to the time bar, as focus would route them, instead of through the
     * control view.
     */
    private fun timeBarKey(code: Int) = timeBar.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code))

    private fun wav(durationMs: Int) = TestMedia.writeWav(File(folder.root, "$durationMs.wav"), durationMs)

    /**
     * The view gets the player before the source is added, so it sees every player event from the
     * start.
     */
    private fun prepare(durationMs: Int) {
        view.player = player
        player.addMediaSource(TestMedia.source(wav(durationMs)))
        player.prepare()
        assertTrue(TestMedia.runUntil(player) { exoPlayer.playbackState == Player.STATE_READY })
    }

    /** Puts items of the given lengths on the player itself, since addMediaSource keeps one. */
    private fun prepareWindows(vararg durationsMs: Int) {
        view.player = player
        exoPlayer.setMediaItems(durationsMs.map { MediaItem.fromUri(android.net.Uri.fromFile(wav(it))) })
        exoPlayer.prepare()
        // Placeholder windows appear before each file's duration is known, so the wait lasts until
        // every window is real.
        assertTrue(TestMedia.runUntil(player) {
            exoPlayer.playbackState == Player.STATE_READY && exoPlayer.currentTimeline.windowCount == durationsMs.size &&
                (0 until durationsMs.size).none { exoPlayer.currentTimeline.getWindow(it, Timeline.Window()).isPlaceholder }
        })
    }

    @Test
    fun buttonsDriveThePlayer() {
        // Without a player the seek controls are disabled, and they stay disabled with an
        // unprepared player until a seekable item is ready.
        assertFalse(button(Id.rewind).isEnabled)
        view.player = player
        assertFalse(button(Id.fastForward).isEnabled || timeBar.isEnabled)
        prepare(20000)
        assertTrue(button(Id.rewind).isEnabled && button(Id.fastForward).isEnabled && timeBar.isEnabled)

        // Held so that the icons can be seen before playback, which is fast here, reaches the end.
        val playbackLooper = shadowOf((exoPlayer as ExoPlayer).playbackLooper).apply { pause() }
        button(Id.playPause).performClick()
        idle()
        assertTrue(player.getPlayWhenReady())
        assertEquals(Drawable.pause, icon(Id.playPause))
        button(Id.playPause).performClick()
        idle()
        assertFalse(player.getPlayWhenReady())
        assertEquals(Drawable.play, icon(Id.playPause))
        playbackLooper.unPause()

        // From 6000 ms, rewind goes back to 1000 and fast forward then reaches 11000, so the steps
        // are 5000 ms back and 10000 ms forward.
        exoPlayer.seekTo(6000)
        button(Id.rewind).performClick()
        assertEquals(1000, exoPlayer.currentPosition)
        button(Id.fastForward).performClick()
        assertEquals(11000, exoPlayer.currentPosition)

        // Mute switches the volume between 0 and 1, and the icon follows each switch.
        button(Id.mute).performClick()
        assertEquals(0f, exoPlayer.volume)
        assertEquals(Drawable.volumeOff, icon(Id.mute))
        button(Id.mute).performClick()
        assertEquals(1f, exoPlayer.volume)
        assertEquals(Drawable.volumeOn, icon(Id.mute))
    }

    @Test
    fun playPausePreparesAnIdlePlayerAndRestartsAnEndedOne() {
        prepare(1000)
        // stop leaves the player idle, so the next play/pause click has to prepare it again as
        // well as start it.
        exoPlayer.stop()
        button(Id.playPause).performClick()
        assertTrue(TestMedia.runUntil(player) { exoPlayer.playbackState == Player.STATE_ENDED })

        // Fast forward on an ended item is expected to leave the state at ENDED.
        button(Id.fastForward).performClick()
        assertEquals(Player.STATE_ENDED, exoPlayer.playbackState)
        // From ENDED, play/pause seeks back to 0 and starts again, so the position reads 0 right
        // after the click.
        button(Id.playPause).performClick()
        assertEquals(0, exoPlayer.currentPosition)
        assertTrue(TestMedia.runUntil(player) { exoPlayer.playbackState == Player.STATE_READY })
        assertTrue(player.getPlayWhenReady())
    }

    @Test
    fun timeBarAndTexts() {
        prepare(20000)
        // Times are shown as minutes and seconds, so 20000 ms reads 00:20.
        assertEquals("00:20", text(Id.duration))
        exoPlayer.seekTo(6000)
        idle()
        assertEquals("00:06", text(Id.position))
        assertEquals("progress 6000 true", heard.last())

        // Each right key moves the scrub point 4000 ms: 6000 becomes 10000, and the position text
        // shows 00:10 before any seek is made.
        timeBar.setKeyTimeIncrement(4000)
        assertTrue(timeBarKey(KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals("00:10", text(Id.position))
        // Center ends the scrub and commits the seek to the player.
        timeBarKey(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(10000, exoPlayer.currentPosition)

        timeBarKey(KeyEvent.KEYCODE_DPAD_RIGHT)
        // A scrub ended by a touch cancel is expected not to seek, so the player stays at 10000
        // ms.
        timeBar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0f, 0f, 0))
        assertEquals(10000, exoPlayer.currentPosition)
    }

    @Test
    fun multiWindowTimeBarSeeksIntoTheRightWindow() {
        // With the multi-window bar, the time bar and duration span every window: 3000 + 2000 +
        // 1000 = 6000 ms, shown as 00:06.
        view.showMultiWindowTimeBar = true
        prepareWindows(3000, 2000, 1000)
        assertEquals("00:06", text(Id.duration))

        // 4500 ms on the combined bar lies past the 3000 ms first window, so the seek lands in
        // window 1 at 4500 - 3000 = 1500 ms, while progress is still reported on the combined
        // scale.
        timeBar.setKeyTimeIncrement(4500)
        timeBarKey(KeyEvent.KEYCODE_DPAD_RIGHT)
        timeBarKey(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(1, exoPlayer.currentWindowIndex)
        assertEquals(1500, exoPlayer.currentPosition)
        idle()
        assertEquals("progress 4500 true", heard.last())
    }

    /** A content source whose timeline carries the given ad groups, as an ads source publishes it. */
    private class AdMarkedSource(private val content: MediaSource, private val ads: AdPlaybackState) :
        CompositeMediaSource<Unit>() {
        override fun getMediaItem() = content.mediaItem

        override fun prepareSourceInternal(mediaTransferListener: TransferListener?) {
            super.prepareSourceInternal(mediaTransferListener)
            // The content is the single child source; its timeline updates arrive in
            // onChildSourceInfoRefreshed.
            prepareChildSource(Unit, content)
        }

        /**
         * Each content timeline is wrapped so that its single period carries the ad groups.
         */
        override fun onChildSourceInfoRefreshed(id: Unit, mediaSource: MediaSource, timeline: Timeline) =
            refreshSourceInfo(SinglePeriodAdTimeline(timeline, ads))

        /**
         * Periods come straight from the content source; only the timeline carries the ad groups.
         */
        override fun createPeriod(id: MediaSource.MediaPeriodId, allocator: Allocator, startPositionUs: Long) =
            content.createPeriod(id, allocator, startPositionUs)

        override fun releasePeriod(mediaPeriod: MediaPeriod) = content.releasePeriod(mediaPeriod)
    }

    @Test
    fun timeBarMarksAdGroups() {
        view.player = player
        val content = ProgressiveMediaSource.Factory(DefaultDataSourceFactory(activity))
            .createMediaSource(MediaItem.fromUri(android.net.Uri.fromFile(wav(5000))))
        (exoPlayer as ExoPlayer).setMediaSource(AdMarkedSource(content, AdPlaybackState("ads", 2_000_000, C.TIME_END_OF_SOURCE)))
        exoPlayer.prepare()
        // A duration of 5000 ms shows that the content timeline has been published through the
        // wrapper.
        assertTrue(TestMedia.runUntil(player) { exoPlayer.duration == 5000L })
        idle()
        // The marker times are read from DefaultTimeBar's private fields by reflection; only the
        // first adGroupCount entries of the array are in use.
        fun field(name: String) = DefaultTimeBar::class.java.getDeclaredField(name).apply { isAccessible = true }.get(timeBar)
        // The postroll is placed at the end of the period.
        assertEquals(listOf(2000L, 5000L), (field("adGroupTimesMs") as LongArray).take(field("adGroupCount") as Int))
    }

    @Test
    fun showsAndHides() {
        // The view starts visible, so hide and then show each notify once, with the new visibility
        // in both arguments.
        view.hide()
        assertEquals(View.GONE, view.visibility)
        view.show()
        assertEquals(View.VISIBLE, view.visibility)
        assertEquals(listOf("visibility ${View.GONE} ${View.GONE}", "visibility ${View.VISIBLE} ${View.VISIBLE}"),
            heard.filter { it.startsWith("visibility") })

        prepare(20000)
        // The timeout is 2000 ms. The mute click at 1500 ms restarts the countdown, so the
        // controls are still up at 3000 ms and gone by 3600 ms, 2100 ms after the click.
        view.showTimeoutMs = 2000
        idle(1500)
        button(Id.mute).performClick()
        idle(1500)
        assertTrue(view.isFullyVisible)
        idle(600)
        assertEquals(View.GONE, view.visibility)

        // The time bar ends a key scrub by itself after a second; until then the controls stay.
        view.show()
        view.showTimeoutMs = 500
        // At 900 ms the 500 ms timeout has passed, yet the controls remain; by 1600 ms the scrub
        // has ended and its 500 ms countdown has run out.
        timeBarKey(KeyEvent.KEYCODE_DPAD_RIGHT)
        idle(900)
        assertTrue(view.isFullyVisible)
        idle(700)
        assertFalse(view.isFullyVisible)
    }

    @Test
    fun mediaKeys() {
        // Without a player the key is not handled and dispatch returns false.
        assertFalse(key(KeyEvent.KEYCODE_MEDIA_PLAY))
        prepareWindows(20000, 1000)
        // A key that is not a media key is not handled either.
        assertFalse(key(KeyEvent.KEYCODE_A))

        assertTrue(key(KeyEvent.KEYCODE_MEDIA_PLAY) && player.getPlayWhenReady())
        key(KeyEvent.KEYCODE_MEDIA_PAUSE)
        assertFalse(player.getPlayWhenReady())
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertTrue(player.getPlayWhenReady())
        // A repeated headset hook event is consumed without toggling; only the first press, with
        // repeat 0, toggles playback.
        key(KeyEvent.KEYCODE_HEADSETHOOK, repeat = 1)
        assertTrue(player.getPlayWhenReady())
        key(KeyEvent.KEYCODE_HEADSETHOOK)
        assertFalse(player.getPlayWhenReady())

        exoPlayer.seekTo(6000)
        // Media keys use the same steps as the buttons: 6000 goes to 16000, and rewind then brings
        // it back to 11000.
        key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
        assertEquals(16000, exoPlayer.currentPosition)
        key(KeyEvent.KEYCODE_MEDIA_REWIND)
        assertEquals(11000, exoPlayer.currentPosition)
        // Next moves to the second window, and previous from the start of that window moves back
        // to the first.
        key(KeyEvent.KEYCODE_MEDIA_NEXT)
        assertEquals(1, exoPlayer.currentWindowIndex)
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        assertEquals(0, exoPlayer.currentWindowIndex)
    }
}
