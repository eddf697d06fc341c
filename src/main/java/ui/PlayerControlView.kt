/*
 * Wraps an inflated playback controller layout around the ExoPlayer Player held by a MediaPlayer,
 * binding its play/pause, mute, rewind and fast-forward buttons, time bar and position/duration
 * texts. Assigning player registers one inner listener that turns player events into targeted
 * widget refreshes, and turns clicks and scrubs into commands sent through a ControlDispatcher.
 * updateTimeline rebuilds the duration and ad markers and then calls updateProgress, which keeps
 * re-posting itself while playback continues. Button and progress refreshes return early unless
 * the view is visible and attached, and detaching cancels pending callbacks. Showing, hiding and
 * the hide timeout are handed to a ControlViewLayoutManager.
 */
package ui

import android.annotation.SuppressLint
import android.content.Context
import android.os.Looper
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ControlDispatcher
import com.google.android.exoplayer2.DefaultControlDispatcher
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.TimeBar
import com.google.android.exoplayer2.util.Assertions
import com.google.android.exoplayer2.util.Util
import s4.Drawable
import s4.Id
import s4.Layout
import player.MediaPlayer
import java.util.ArrayDeque
import java.util.Formatter
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Name shadowing is suppressed because several methods declare a local that shadows a property or
 * parameter, such as player in onClick and positionMs in seekToPosition.
 */
@Suppress("NAME_SHADOWING")
class PlayerControlView(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int,
    attrs2: AttributeSet?
) :
    FrameLayout(context, attrs, defStyleAttr) {
    /**
     * One instance serves as the click listener for every button, the scrub listener for the time
     * bar and the Player.Listener, so the same object is added in init and removed and re-added by
     * the player setter.
     */
    private inner class ComponentListener :
        View.OnClickListener, TimeBar.OnScrubListener, Player.Listener {
        override fun onClick(view: View?) {
            // Clicks do nothing without a player. Resetting the hide callbacks first keeps the
            // controls on screen for another full timeout after every tap.
            if (player != null){
                val player = player!!.getPlayer()
                controlViewLayoutManager.resetHideCallbacks()
                when (view) {
                    playPauseButton -> {
                        togglePlayback(player)
                    }
                    rewindButton -> {
                        controlDispatcher.dispatchRewind(player)
                    }
                    fastForwardButton -> {
                        // Fast-forward is ignored once playback has ended, while rewind still
                        // works so the user can step back from the end.
                        if (player.playbackState != Player.STATE_ENDED) {
                            controlDispatcher.dispatchFastForward(player)
                        }
                    }
                    muteButton -> {
                        toggleMute(player)
                    }
                }
            }

        }

        /**
         * One callback can carry several events, so more than one refresh may run. For example, a
         * timeline change triggers updateButtonStates and updateTimeline, and updateTimeline then
         * calls updateProgress itself.
         */
        override fun onEvents(player: Player, events: Player.Events) {
            if (events.containsAny(
                    Player.EVENT_PLAYBACK_STATE_CHANGED,
                    Player.EVENT_PLAY_WHEN_READY_CHANGED
                )) {
                updatePlayPauseButton()
            }
            if (events.containsAny(
                    Player.EVENT_REPEAT_MODE_CHANGED,
                    Player.EVENT_SHUFFLE_MODE_ENABLED_CHANGED,
                    Player.EVENT_POSITION_DISCONTINUITY,
                    Player.EVENT_TIMELINE_CHANGED
                )) {
                updateButtonStates()
            }
            if (events.containsAny(
                    Player.EVENT_PLAYBACK_STATE_CHANGED,
                    Player.EVENT_PLAY_WHEN_READY_CHANGED,
                    Player.EVENT_IS_PLAYING_CHANGED
                )) {
                updateProgress()
            }
            if (events.containsAny(
                    Player.EVENT_POSITION_DISCONTINUITY,
                    Player.EVENT_TIMELINE_CHANGED
                )) {
                updateTimeline()
            }
        }

        /**
         * Only the position text follows the drag; the actual seek waits until onScrubStop.
         */
        override fun onScrubMove(timeBar: TimeBar, position: Long) {
            if (positionView != null){
                positionView!!.text = Util.getStringForTime(formatBuilder, formatter, position)
            }

        }

        override fun onScrubStart(timeBar: TimeBar, position: Long) {
            // The scrubbing flag stops updateProgress from overwriting the dragged time with the
            // player position. Removing the hide callbacks keeps the controls visible for as long
            // as the drag lasts.
            scrubbing = true
            if (positionView != null){
                positionView!!.text = Util.getStringForTime(formatBuilder, formatter, position)
            }

            controlViewLayoutManager.removeHideCallbacks()
        }

        override fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean) {
            scrubbing = false
            // A cancelled scrub does not seek, and the next progress update restores the real
            // position text. The hide timer restarts in either case.
            if (!canceled && player != null) {
                seekToPosition(player!!, position)
            }
            controlViewLayoutManager.resetHideCallbacks()
        }

    }

    /**
     * Equality is based on the wrapped listener, so addIfAbsent treats two wrappers around the
     * same listener as duplicates. dispatch skips a null action.
     */
    private class ListenerWrapper(private val listener: VisibilityListener) {
        private var cancelled = false
        fun dispatch(action: ((listener: VisibilityListener) -> Unit)?) {
            if (!cancelled && action != null) {
                action(listener)
            }
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            // The exact class is compared, not a subtype, and hashCode delegates to the listener
            // so that it stays consistent with this check.
            return other != null && ListenerWrapper::class.java == other.javaClass && listener == (other as ListenerWrapper).listener
        }

        override fun hashCode(): Int {
            return listener.hashCode()
        }

    }

    /**
     * Used by setButtonEnabled: enabled buttons are fully opaque, and disabled ones are drawn at a
     * third of full opacity.
     */
    private val enabledAlpha: Float = 1.0f
    private val disabledAlpha: Float = 0.33f

    /**
     * Show timeout in milliseconds.
     */
    var showTimeoutMs: Int = 5000
        set(value) {
            field = value
            // When the controls are fully visible, the new timeout applies at once because the
            // hide callbacks are restarted.
            if (isFullyVisible) {
                // Reset the timeout.
                controlViewLayoutManager.resetHideCallbacks()
            }
        }
    /**
     * Formatter writes into formatBuilder, so the two form a pair that every Util.getStringForTime
     * call here shares.
     */
    private val formatBuilder: StringBuilder = StringBuilder()
    private var formatter: Formatter = Formatter(formatBuilder, Locale.getDefault())
    /**
     * The listener is created on first use in init, and that same instance is later given to
     * addListener and removeListener.
     */
    private val componentListener: ComponentListener by lazy { ComponentListener() }
    private val controlViewLayoutManager: ControlViewLayoutManager by lazy { ControlViewLayoutManager(this) }

    /**
     * Copy-on-write lets notifyListeners take a cheap snapshot. pendingActions is the queue
     * drained by enqueueAction.
     */
    private val listeners: CopyOnWriteArrayList<ListenerWrapper> = CopyOnWriteArrayList()
    private val pendingActions: ArrayDeque<Runnable> = ArrayDeque()
    /**
     * These are reusable scratch objects that Timeline.getPeriod and getWindow fill in place.
     * Their contents are valid only until the next fill, so each reader fills them immediately
     * before reading.
     */
    private val period: Timeline.Period = Timeline.Period()
    private val window: Timeline.Window = Timeline.Window()
    private val rewindMs: Long = 5000L
    private val fastForwardMs: Long = 10000L
    /**
     * The constructor takes the fast-forward increment first, giving steps of 10 s forward and 5 s
     * back.
     */
    private var controlDispatcher: ControlDispatcher = DefaultControlDispatcher(fastForwardMs, rewindMs)
    /**
     * A single Runnable instance lets removeCallbacks cancel a pending post before updateProgress
     * schedules the next one.
     */
    private val updateProgressAction: Runnable = Runnable {
        updateProgress()
    }

    /**
     * This is the lower clamp for progress scheduling, so updates run at most about five times a
     * second (1000 / 200).
     */
    private val minUpdateIntervalMs: Int = 200
    var player: MediaPlayer? = null
        set(player) {
            // The setter must run on the main thread. Setting the same instance returns before any
            // listener change, so componentListener is never registered twice. A
            // DefaultTrackSelector is captured only from an ExoPlayer, and updateAll refreshes
            // every control at the end.
            Assertions.checkState(Looper.myLooper() == Looper.getMainLooper())
            Assertions.checkArgument(
                field?.getPlayer() == null || field?.getPlayer()!!.applicationLooper == Looper.getMainLooper()
            )
            if (field == player) {
                return
            }
            field?.getPlayer()?.removeListener(componentListener)
            field = player
            val basePlayer: Player? = player?.getPlayer()
            if (basePlayer != null) {
                basePlayer.addListener(componentListener)
                if (basePlayer is ExoPlayer) {
                    val trackSelector = basePlayer.trackSelector
                    if (trackSelector is DefaultTrackSelector) {
                        this.trackSelector = trackSelector
                    }
                } else {
                    trackSelector = null
                }
            }
            updateAll()
        }
    /**
     * This is the start of the current window on the bar, in ms, and updateProgress adds it to the
     * content position. With windows of 30 s and 20 s and the second window current in
     * multi-window mode, it is 30000.
     */
    private var positionOffsetMs: Long = 0
    private var playPauseButton: ImageButton? = null
    /**
     * While this is true, updateProgress leaves positionView alone.
     */
    private var scrubbing = false
    private var muteButton: ImageButton? = null
    private var rewindButton: ImageButton? = null
    private var fastForwardButton: ImageButton? = null
    private var timeBar: TimeBar? = null
    private var durationView: TextView? = null
    private var positionView: TextView? = null
    /**
     * Refresh methods check this flag, so nothing is drawn or posted while the view is detached.
     */
    private var attachedToWindow = false
    /**
     * This is recomputed by updateTimeline and read by seekToPosition to map a bar position back
     * to a window.
     */
    private var multiWindowTimeline = false
    /**
     * These are parallel arrays: the marker time in ms and whether that ad group has played. They
     * grow by doubling, and only the first totalAdGroupCount entries are passed to the time bar.
     * The extra arrays are appended after the player's own markers.
     */
    private var adGroupTimesMs: LongArray = LongArray(0)
    private var playedAdGroups: BooleanArray = BooleanArray(0)
    private var extraAdGroupTimesMs: LongArray = LongArray(0)
    private var extraPlayedAdGroups: BooleanArray = BooleanArray(0)
    private var trackSelector: DefaultTrackSelector? = null

    var showMultiWindowTimeBar: Boolean = false
        set(value) {
            // Toggling this rebuilds the duration and markers immediately.
            field = value
            updateTimeline()
        }

    /** Listener to be notified about changes of the visibility of the UI control.  */
    interface VisibilityListener {
        /**
         * Called when the visibility changes.
         *
         * @param visibility The current visibility of the view.
         * @param changedVisibility The visibility passed to [notifyVisibilityChanged].
         */
        fun onVisibilityChanged(visibility: Int, changedVisibility: Int) {}

        /** Called with the current position and buffered position in milliseconds. */
        fun onProgressUpdate(position: Long, bufferedPosition: Long) {}
    }

    init {
        // Each view is optional; findViewById returns null when the layout lacks that id, and that
        // control is then skipped everywhere. FOCUS_AFTER_DESCENDANTS lets the buttons take focus
        // before the container does.
        inflate(context, Layout.playerControlView, this)
        descendantFocusability = FOCUS_AFTER_DESCENDANTS
        playPauseButton = findViewById(Id.playPause)
        playPauseButton?.setOnClickListener(componentListener)
        muteButton = findViewById(Id.mute)
        if (muteButton != null){
            muteButton!!.setOnClickListener(componentListener)
        }
        rewindButton = findViewById(Id.rewind)
        if (rewindButton != null){
            rewindButton!!.setOnClickListener(componentListener)
        }
        fastForwardButton = findViewById(Id.fastForward)
        if (fastForwardButton != null){
            fastForwardButton!!.setOnClickListener(componentListener)
        }
        timeBar = findViewById<View>(Id.timeBar) as TimeBar?
        timeBar?.addListener(componentListener)
        durationView = findViewById(Id.duration)
        positionView = findViewById(Id.position)
    }

    private fun dispatchToListeners(
        listenerSnapshot: CopyOnWriteArrayList<ListenerWrapper>,
        listener: (listener: VisibilityListener) -> Unit
    ) {
        // Iterating a snapshot means a listener added during dispatch is not called in this round.
        for (listenerWrapper in listenerSnapshot) {
            listenerWrapper.dispatch(listener)
        }
    }

    private fun enqueueAction(runnable: Runnable) {
        // The queue is drained only by the outermost call. Each action is run before it is
        // removed, so the queue is non-empty during a run and a nested call only appends. For
        // example, a listener that calls notifyListeners has its new action run after the current
        // one finishes, which keeps events in order.
        val notPosted: Boolean = pendingActions.isEmpty()
        pendingActions.addLast(runnable)
        // Actions enqueued while the queue is being drained are run by the outer call.
        if (notPosted) {
            while (!pendingActions.isEmpty()) {
                pendingActions.peekFirst()?.run()
                pendingActions.removeFirst()
            }
        }
    }

    private fun seekTo(player: Player, windowIndex: Int, positionMs: Long): Boolean {
        return controlDispatcher.dispatchSeekTo(player, windowIndex, positionMs)
    }

    private fun seekToPosition(mediaPlayer: MediaPlayer, positionMs: Long) {
        // In multi-window mode the bar position is walked across windows. With windows of 30000
        // and 20000 ms, 45000 maps to window 1 at 15000. 60000 passes window 0, leaves 30000, and
        // since window 1 is the last, it is clamped to that window's end, 20000.
        var positionMs = positionMs
        val player = mediaPlayer.getPlayer()
        val timeline: Timeline = player.currentTimeline
        var windowIndex: Int
        if (multiWindowTimeline && !timeline.isEmpty) {
            val windowCount = timeline.windowCount
            windowIndex = 0
            while (true) {
                val windowDurationMs = timeline.getWindow(windowIndex, window).durationMs
                if (positionMs < windowDurationMs) {
                    break
                } else if (windowIndex == windowCount - 1) {
                    // This is the last window.
                    positionMs = windowDurationMs
                    break
                }
                positionMs -= windowDurationMs
                windowIndex += 1
            }
        } else {
            // With a single window, positionOffsetMs is 0, so the bar position already lies within
            // the current window.
            windowIndex = player.currentWindowIndex
        }
        val dispatched = seekTo(player, windowIndex, positionMs)
        // If the seek is not dispatched, the dragged thumb would stay where the user left it, so a
        // progress update snaps it back.
        if (!dispatched) {
            // The seek wasn't dispatched. If the progress bar was dragged by the user to perform the
            // seek then it'll now be in the wrong position. Trigger a progress update to snap it back.
            updateProgress()
        }
    }

    /**
     * This is true for playWhenReady in any non-terminal state, buffering included, so the pause
     * icon also shows while buffering.
     */
    private val isPlaying: Boolean
        get() = (player != null
                && player!!.getPlaybackState() != Player.STATE_ENDED
                && player!!.getPlaybackState() != Player.STATE_IDLE
                && player!!.getPlayWhenReady())

    private fun toggleMute(player: Player) {
        // Any positive volume counts as unmuted. Unmuting restores full volume rather than the
        // earlier level, so 0.5 becomes 0 and then 1.
        if (player.volume > 0) {
            player.volume = 0F
            muteButton?.setImageResource(Drawable.volumeOff)
        } else {
            player.volume = 1F
            muteButton?.setImageResource(Drawable.volumeOn)
        }
    }

    @SuppressLint("InlinedApi")
    private fun isHandledKey(keyCode: Int): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
            KeyEvent.KEYCODE_MEDIA_REWIND,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_HEADSETHOOK,
            KeyEvent.KEYCODE_MEDIA_PLAY,
            KeyEvent.KEYCODE_MEDIA_PAUSE,
            KeyEvent.KEYCODE_MEDIA_NEXT,
            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> true
            else -> false
        }
    }

    private fun setButtonEnabled(enabled: Boolean, view: View?) {
        // A null view, meaning the layout lacks that control, is ignored.
        if (view != null){
            view.isEnabled = enabled
            view.alpha = if (enabled) enabledAlpha else disabledAlpha
        }

    }

    private fun updateButtonStates() {
        // All three controls are disabled when there is no player, the timeline is empty or an ad
        // is playing. Rewind and fast-forward also need seeking to be available and enabled in the
        // dispatcher.
        if (isVisible && attachedToWindow) {
            val player = player?.getPlayer()
            var enableSeeking = false
            var enableRewind = false
            var enableFastForward = false
            if (player != null && !player.currentTimeline.isEmpty && !player.isPlayingAd) {
                enableSeeking = player.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)
                // This fills the scratch window with the current window, so the isLive and
                // isDynamic checks below refer to it.
                player.currentTimeline.getWindow(player.currentWindowIndex, window)
                if (!enableSeeking && window.isLive) {
                    player.isCommandAvailable(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
                }
                enableRewind = enableSeeking && controlDispatcher.isRewindEnabled()
                enableFastForward = enableSeeking && controlDispatcher.isFastForwardEnabled()
                if (!window.isLive || !window.isDynamic) {
                    player.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
                }
            }
            setButtonEnabled(enableRewind, rewindButton)
            setButtonEnabled(enableFastForward, fastForwardButton)
            timeBar?.setEnabled(enableSeeking)
        }
    }

    private fun updatePlayPauseButton() {
        if (!isVisible || !attachedToWindow) {
            return
        }
        // The icon is chosen from isPlaying, so it shows pause whenever playback will continue,
        // including while buffering.
        if (isPlaying) {
            playPauseButton?.setImageResource(Drawable.pause)
        } else {
            playPauseButton?.setImageResource(Drawable.play)
        }
    }

    private fun updateProgress() {
        if (!isVisible || !attachedToWindow) {
            return
        }
        val basePlayer = player?.getPlayer()
        var position: Long = 0
        var bufferedPosition: Long = 0
        if (basePlayer != null) {
            // Both positions are shifted by positionOffsetMs so they are measured on the whole
            // multi-window bar.
            position = positionOffsetMs + basePlayer.contentPosition
            bufferedPosition = (positionOffsetMs
                    + basePlayer.contentBufferedPosition)
        }
        if (positionView != null && !scrubbing) {
            positionView!!.text = Util.getStringForTime(formatBuilder, formatter, position)
        }
        if (timeBar != null) {
            timeBar!!.setPosition(position)
            timeBar!!.setBufferedPosition(bufferedPosition)
        }
        notifyListeners { listener -> listener.onProgressUpdate(position, bufferedPosition) }
        // Cancelling first keeps at most one pending update.
        removeCallbacks(updateProgressAction)
        val playbackState = if (basePlayer == null) Player.STATE_IDLE else basePlayer.playbackState
        // While playing, the next update aims at the next whole media second, converted to real
        // time by playback speed. At position 12340 with a preferred delay of 1000, the cap is 660
        // ms, and at speed 2 that becomes 330. The result is clamped to the range 200 to 1000.
        // When paused but ready or buffering, the update polls every 1000 ms. When ended or idle,
        // nothing is posted.
        if (basePlayer != null && basePlayer.isPlaying) {
            val mediaTimeDelayMs: Long = if (timeBar != null) timeBar!!.preferredUpdateDelay else 1000L
            val mediaTimeUntilNextFullSecondMs: Long = (1000 - position % 1000)
            val cappedMediaTimeDelayMs: Long = mediaTimeDelayMs.coerceAtMost(mediaTimeUntilNextFullSecondMs)
            val playbackSpeed = basePlayer.playbackParameters.speed
            val delayMs: Long =
                if (playbackSpeed > 0) (cappedMediaTimeDelayMs / playbackSpeed).toLong() else 1000L
            postDelayed(
                updateProgressAction,
                Util.constrainValue(
                    delayMs,
                    minUpdateIntervalMs.toLong(),
                    1000L
                )
            )
        } else if (playbackState != Player.STATE_ENDED && playbackState != Player.STATE_IDLE) {
            postDelayed(updateProgressAction, 1000L)
        }
    }

    private fun updateTimeline() {
        // The bar covers either every window, when multi-window mode is on, or just the current
        // one. With windows of 30 s and 20 s and window 1 current, multi-window mode gives an
        // offset of 30000 and a duration of 50000; otherwise the offset is 0 and the duration
        // 20000.
        val basePlayer = player?.getPlayer() ?: return
        multiWindowTimeline =
            showMultiWindowTimeBar && hasKnownWindowDurations(basePlayer.currentTimeline, window)
        positionOffsetMs = 0
        var durationUs: Long = 0
        var adGroupCount = 0
        val timeline = basePlayer.currentTimeline
        if (!timeline.isEmpty) {
            val currentWindowIndex = basePlayer.currentWindowIndex
            val firstWindowIndex = if (multiWindowTimeline) 0 else currentWindowIndex
            val lastWindowIndex =
                if (multiWindowTimeline) timeline.windowCount - 1 else currentWindowIndex
            var i = firstWindowIndex
            while (i <= lastWindowIndex) {
                if (i == currentWindowIndex) {
                    positionOffsetMs = C.usToMs(durationUs)
                }
                timeline.getWindow(i, window)
                // An unknown duration stops the summing. The check asserts that this happens only
                // in single-window mode, which hasKnownWindowDurations guarantees whenever
                // multiWindowTimeline is true.
                if (window.durationUs == C.TIME_UNSET) {
                    Assertions.checkState(!multiWindowTimeline)
                    break
                }
                var j = window.firstPeriodIndex
                while (j <= window.lastPeriodIndex) {
                    timeline.getPeriod(j, period)
                    val groupCount = period.adGroupCount
                    for (adGroupIndex in 0 until groupCount) {
                        var adGroupTimeUs = period.getAdGroupTimeUs(adGroupIndex)
                        // A postroll marker is placed at the period's end, and is skipped when
                        // that end is unknown.
                        if (adGroupTimeUs == C.TIME_END_OF_SOURCE) {
                            if (period.durationUs == C.TIME_UNSET) {
                                // Don't show ad markers for postrolls in periods of unknown duration.
                                continue
                            }
                            adGroupTimeUs = period.durationUs
                        }
                        val timeInWindowUs = adGroupTimeUs + period.positionInWindowUs
                        // Markers that fall before the window start, giving a negative time, are
                        // dropped. The arrays grow 0, 1, 2, 4 and so on as markers are added.
                        if (timeInWindowUs >= 0) {
                            if (adGroupCount == adGroupTimesMs.size) {
                                val newLength =
                                    if (adGroupTimesMs.isEmpty()) 1 else adGroupTimesMs.size * 2
                                adGroupTimesMs = adGroupTimesMs.copyOf(newLength)
                                playedAdGroups = playedAdGroups.copyOf(newLength)
                            }
                            // The marker time is measured on the whole bar: the window's start
                            // plus the marker's offset within the window.
                            adGroupTimesMs[adGroupCount] = C.usToMs(durationUs + timeInWindowUs)
                            playedAdGroups[adGroupCount] = period.hasPlayedAdGroup(adGroupIndex)
                            adGroupCount++
                        }
                    }
                    j++
                }
                durationUs += window.durationUs
                i++
            }
        }
        val durationMs = C.usToMs(durationUs)
        if (durationView != null) {
            durationView!!.text = Util.getStringForTime(formatBuilder, formatter, durationMs)
        }
        if (timeBar != null) {
            timeBar!!.setDuration(durationMs)
            // Extra markers follow the player's markers, and the arrays are grown to the exact
            // total when too short.
            val totalAdGroupCount = adGroupCount + extraAdGroupTimesMs.size
            if (totalAdGroupCount > adGroupTimesMs.size) {
                adGroupTimesMs = adGroupTimesMs.copyOf(totalAdGroupCount)
                playedAdGroups = playedAdGroups.copyOf(totalAdGroupCount)
            }
            System.arraycopy(
                extraAdGroupTimesMs,
                0,
                adGroupTimesMs,
                adGroupCount,
                extraAdGroupTimesMs.size
            )
            System.arraycopy(
                extraPlayedAdGroups,
                0,
                playedAdGroups,
                adGroupCount,
                extraAdGroupTimesMs.size
            )
            timeBar!!.setAdGroupTimesMs(adGroupTimesMs, playedAdGroups, totalAdGroupCount)
        }
        updateProgress()
    }

    private fun hasKnownWindowDurations(timeline: Timeline, window: Timeline.Window): Boolean {
        // Timelines of more than 100 windows, or with any unset window duration, turn the
        // multi-window bar off. The window argument is overwritten along the way.
        if (timeline.windowCount > 100) {
            return false
        }
        val windowCount = timeline.windowCount
        for (i in 0 until windowCount) {
            if (timeline.getWindow(i, window).durationUs == C.TIME_UNSET) {
                return false
            }
        }
        return true
    }

    private fun pause(player: Player) {
        // Pausing only clears playWhenReady, so the player keeps its position and state.
        controlDispatcher.dispatchSetPlayWhenReady(player, false)
    }

    private fun play(player: Player) {
        val state = player.playbackState
        // An idle player is prepared first. An ended one seeks to the current window's default
        // position (C.TIME_UNSET), so pressing play after the end restarts the current item.
        if (state == Player.STATE_IDLE) {
            controlDispatcher.dispatchPrepare(player)
        } else if (state == Player.STATE_ENDED) {
            seekTo(player, player.currentWindowIndex, C.TIME_UNSET)
        }
        controlDispatcher.dispatchSetPlayWhenReady(player, true)
    }

    private fun togglePlayback(player: Player) {
        val state = player.playbackState
        // This is the same condition as isPlaying but read from the Player directly, so pressing
        // the button while buffering with playWhenReady set pauses playback.
        if ((state != Player.STATE_IDLE
                    && state != Player.STATE_ENDED
                    && player.playWhenReady)
        ) {
            pause(player)
        } else {
            play(player)
        }
    }

    /**
     * Hides the controller.
     */
    fun hide() {
        controlViewLayoutManager.hide()
    }

    /**
     * Returns whether the controller is currently visible.
     */
    val isVisible: Boolean
        get() = visibility == VISIBLE

    /**
     * Returns whether the controller is fully visible.
     */
    val isFullyVisible: Boolean
        get() = controlViewLayoutManager.isVisible

    fun notifyListeners(listener: (listener: VisibilityListener) -> Unit) {
        // The snapshot is taken at call time, so a listener added before the queued action runs
        // does not receive this event.
        val listenerSnapshot: CopyOnWriteArrayList<ListenerWrapper> =
            CopyOnWriteArrayList(listeners)
        enqueueAction(Runnable { dispatchToListeners(listenerSnapshot, listener) })
    }

    fun notifyVisibilityChanged(changedVisibility: Int) {
        // Listeners receive the view's current visibility together with the value the caller
        // passes in.
        notifyListeners { listener ->
            listener.onVisibilityChanged(
                visibility,
                changedVisibility
            )
        }
    }

    fun requestPlayPauseFocus() {
        playPauseButton?.requestFocus()
    }

    fun refreshLayout() {
        controlViewLayoutManager.requestLayout()
    }

    /**
     * Updates all of the player's UI controls.
     */
    fun updateAll() {
        updatePlayPauseButton()
        updateButtonStates()
        updateTimeline()
    }

    /**
     * Adds a [VisibilityListener].
     *
     * @param listener The listener to be notified about visibility changes.
     */
    fun addVisibilityListener(listener: VisibilityListener) {
        // Because ListenerWrapper compares the wrapped listener, adding the same listener twice
        // keeps a single entry.
        listeners.addIfAbsent(ListenerWrapper(listener))
    }

    /**
     * Handles media key events. Returns false only for an unhandled key or when there is no player.
     */
    fun dispatchMediaKeyEvent(event: KeyEvent?): Boolean {
        if (event != null) {
            val keyCode = event.keyCode
            val player = player?.getPlayer()
            if (player == null || !isHandledKey(keyCode)) {
                return false
            }
            // Only key-down acts. Fast-forward and rewind repeat while the key is held, and the
            // other keys act only on the first press (repeatCount 0). Key-up for a handled key
            // still returns true, so it is consumed.
            if (event.action == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                    if (player.playbackState != Player.STATE_ENDED) {
                        controlDispatcher.dispatchFastForward(player)
                    }
                } else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
                    controlDispatcher.dispatchRewind(player)
                } else if (event.repeatCount == 0) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_HEADSETHOOK,
                        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> togglePlayback(player)
                        KeyEvent.KEYCODE_MEDIA_PLAY -> play(player)
                        KeyEvent.KEYCODE_MEDIA_PAUSE -> pause(player)
                        KeyEvent.KEYCODE_MEDIA_NEXT -> controlDispatcher.dispatchNext(player)
                        KeyEvent.KEYCODE_MEDIA_PREVIOUS -> controlDispatcher.dispatchPrevious(player)
                    }
                }
            }
        }
        return true
    }

    /**
     * Shows the controller.
     */
    fun show() {
        controlViewLayoutManager.show()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        controlViewLayoutManager.onAttachedToWindow()
        // The attachedToWindow flag is set before updateAll so that the refresh guards let this
        // first update through, and the hide timer restarts if the controls are fully visible.
        attachedToWindow = true
        if (isFullyVisible) {
            controlViewLayoutManager.resetHideCallbacks()
        }
        updateAll()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        controlViewLayoutManager.onDetachedFromWindow()
        // Clearing the flag and cancelling both callbacks stops the progress loop and the pending
        // hide while detached. onAttachedToWindow restarts them.
        attachedToWindow = false
        removeCallbacks(updateProgressAction)
        controlViewLayoutManager.removeHideCallbacks()
    }

    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        super.onLayout(changed, left, top, right, bottom)
        // The standard layout runs first, and then the same bounds are passed to the layout
        // manager.
        controlViewLayoutManager.onLayout(changed, left, top, right, bottom)
    }

    companion object
}
