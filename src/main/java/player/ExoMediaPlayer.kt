/*
 * Wraps an ExoPlayer SimpleExoPlayer behind the MediaPlayer interface. It turns a MediaSourceInfo
 * into a media source chosen by content type and passes the player's events on to registered
 * listeners. Player events arrive in PlayerListener and are sent on through notifyListeners: each
 * send copies the listener list and goes through runOrQueue, so a notification raised inside
 * another one runs after it finishes, in order. The saved window index and content position are
 * shared state: release and most errors save them, clearMediaSources and behind-live-window errors
 * reset them, and prepare seeks to them when they are set.
 */
package player

import android.annotation.SuppressLint
import android.content.Context
import android.util.Pair
import app.R
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import com.google.android.exoplayer2.source.BehindLiveWindowException
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.rtsp.RtspMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.util.ErrorMessageProvider
import com.google.android.exoplayer2.util.EventLogger
import com.google.android.exoplayer2.util.Util
import media.MediaSourceInfo
import player.MediaPlayer.Listener
import java.util.ArrayDeque
import java.util.concurrent.CopyOnWriteArrayList

class ExoMediaPlayer(builder: Builder) : MediaPlayer {
    private val appContext: Context = builder.context.applicationContext
    /**
     * Last translated playback error; only handlePlaybackError writes it.
     */
    private var errorMessage: String? = null
    private val playerListener: PlayerListener by lazy {
        PlayerListener()
    }
    /**
     * Window to resume in. prepare treats C.INDEX_UNSET as "no saved position", and resetPosition
     * writes that value.
     */
    private var currentWindowIndex: Int = -1
    private var contentPosition: Long = C.TIME_UNSET
    /**
     * Shared by every created source. Each createMediaSource call replaces its default request
     * properties with that source's headers.
     */
    private var httpDataSourceFactory = DefaultHttpDataSource.Factory()
    private var dataSourceFactory =
        DefaultDataSourceFactory(
            appContext,
            httpDataSourceFactory
        )
    /**
     * Holds ListenerHolders, which compare equal by the listener they wrap, so addIfAbsent will
     * not register the same listener twice.
     */
    private val listeners = CopyOnWriteArrayList<ListenerHolder>()
    /**
     * While this queue is non-empty, a dispatch loop in runOrQueue is running.
     */
    private val pendingListenerNotifications = ArrayDeque<Runnable>()
    private val parameters: DefaultTrackSelector.Parameters by lazy {
        DefaultTrackSelector.ParametersBuilder(appContext).build()
    }
    /**
     * Lazy and kept in a field, so a player rebuilt after release reuses the same selector and
     * parameters.
     */
    private val trackSelector by lazy {
        DefaultTrackSelector(appContext).apply { setParameters(this@ExoMediaPlayer.parameters) }
    }
    // Built on first use, and built again on the first use after release drops it.
    private var exoPlayerInstance: SimpleExoPlayer? = null
    /**
     * Builds the player with extension renderers preferred over platform decoders, attaches the
     * event and logging listeners, and caches the instance.
     */
    private val exoPlayer: SimpleExoPlayer
        get() = exoPlayerInstance ?: SimpleExoPlayer.Builder(
            appContext,
            DefaultRenderersFactory(appContext).setExtensionRendererMode(
                DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
            )
        )
            .setTrackSelector(trackSelector)
            .build()
            .apply {
                // Caching here makes later reads return this player until release sets the field
                // back to null.
                exoPlayerInstance = this
                addListener(playerListener)
                addAnalyticsListener(EventLogger(this@ExoMediaPlayer.trackSelector))
            }
    /**
     * Holds at most one source, because addMediaSource clears the list before adding.
     */
    private val mediaSources = arrayListOf<MediaSource>()
    private val errorTranslator: ErrorMessageTranslator by lazy {
        ErrorMessageTranslator()
    }

    init {
        // Touching exoPlayer here forces the player to be created in the constructor, with its
        // listeners attached.
        exoPlayer
    }

    // Notifications posted while others are running are queued and run in order by the outer call.
    private fun runOrQueue(runnable: Runnable) {
        // Checked before adding. If the queue already has entries, an outer call is looping and
        // will run this runnable itself.
        val isRunning = pendingListenerNotifications.isNotEmpty()
        pendingListenerNotifications.addLast(runnable)
        if (isRunning) {
            return
        }
        while (pendingListenerNotifications.isNotEmpty()) {
            // The running runnable stays at the head until it returns, so nested calls see a
            // non-empty queue and enqueue. For example, if listener A's callback triggers another
            // notification, that notification runs only after A's dispatch completes.
            pendingListenerNotifications.peekFirst()?.run()
            pendingListenerNotifications.removeFirst()
        }
    }

    private fun notifyListenerSnapshot(
        listenerSnapshot: CopyOnWriteArrayList<ListenerHolder>,
        listener: (Listener) -> Unit
    ) {
        notifyListeners(listenerSnapshot, listener)
    }

    /**
     * The flag passed to listeners is whether the current playback state is buffering, not the new
     * playWhenReady value.
     */
    private fun notifyPlayWhenReadyChanged() {
        notifyListeners(
            { listener ->
                listener.onPlayWhenReadyChanged(this@ExoMediaPlayer,
                    exoPlayer.playbackState == Player.STATE_BUFFERING)
            }
        )
    }

    private fun savePosition() {
        currentWindowIndex = exoPlayer.currentWindowIndex
        // Clamped so that a negative position is never saved; prepare seeks to this value.
        contentPosition = Math.max(0, exoPlayer.contentPosition)
    }

    /**
     * Adds Widevine DRM with multi-session when drmConfig is present. It then picks the factory
     * from Util.inferContentType, where the extension overrides the URI. For example, the
     * extension "m3u8" selects HLS. An unknown type throws, and addMediaSource has already cleared
     * the list by then.
     */
    private fun createMediaSource(mediaSource: MediaSourceInfo): MediaSource {
        val builder = MediaItem.Builder().setUri(mediaSource.uri)
        if (null != mediaSource.drmConfig) {
            builder.apply {
                builder.setDrmUuid(C.WIDEVINE_UUID)
                    .setDrmLicenseUri(mediaSource.drmConfig.licenseUri)
                    .setDrmLicenseRequestHeaders(mediaSource.drmConfig.requestHeaders)
                    .setDrmMultiSession(true)
            }
        }
        val mediaItem = builder.build()
        // Must happen before the source is created, because the factories below read from
        // dataSourceFactory, which wraps this HTTP factory.
        httpDataSourceFactory.setDefaultRequestProperties(mediaSource.headers)
        return when (val type = Util.inferContentType(mediaSource.uri, mediaSource.extension)) {
            C.TYPE_RTSP -> {
                // The RTSP factory is not given dataSourceFactory, so the headers set above do not
                // reach it.
                RtspMediaSource.Factory().createMediaSource(mediaItem)
            }
            C.TYPE_OTHER -> {
                ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
            }
            C.TYPE_HLS -> {
                HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
            }
            C.TYPE_SS -> {
                SsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
            }
            C.TYPE_DASH -> {
                DashMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
            }
            else -> {
                throw IllegalStateException("Unsupported type: $type")
            }
        }
    }

    private fun handlePlaybackError(error: ExoPlaybackException?) {
        if (error == null) {
            return
        }
        // Only the string half of the translator's pair is used; notifyError skips a null or empty
        // result.
        this.errorMessage = errorTranslator.getErrorMessage(error).second
        notifyError(this.errorMessage)
    }

    private fun resetPosition() {
        currentWindowIndex = C.INDEX_UNSET
        contentPosition = C.TIME_UNSET
    }

    /**
     * True only for source errors whose cause chain, starting at the source exception, contains a
     * BehindLiveWindowException at any depth.
     */
    private fun isBehindLiveWindow(error: ExoPlaybackException): Boolean {
        if (error.type != ExoPlaybackException.TYPE_SOURCE) {
            return false
        }
        var cause: Throwable? = error.sourceException
        while (cause != null) {
            if (cause is BehindLiveWindowException) {
                return true
            }
            cause = cause.cause
        }
        return false
    }

    fun notifyError(errorMessage: CharSequence?) {
        if (errorMessage.isNullOrEmpty()) {
            return
        }
        notifyListeners(
            { listener ->
                listener.onError(this@ExoMediaPlayer, errorMessage)
            }
        )
    }

    /**
     * The copy is taken at call time, so a listener added after this call misses a queued event. A
     * listener removed before the event runs is skipped through its cancelled flag.
     */
    override fun notifyListeners(listener: (MediaPlayer.Listener) -> Unit) {
        val listenerSnapshot = CopyOnWriteArrayList(listeners)
        runOrQueue(
            Runnable { notifyListenerSnapshot(listenerSnapshot, listener) }
        )
    }

    private fun notifyListeners(
        listenerSnapshot: CopyOnWriteArrayList<ListenerHolder>,
        listener: (MediaPlayer.Listener) -> Unit
    ) {
        for (listenerHolder in listenerSnapshot) {
            listenerHolder.notifyListener(listener)
        }
    }

    class Builder(val context: Context) {
        fun build() = ExoMediaPlayer(this)
    }

    override fun getPlayer(): Player {
        return exoPlayer
    }

    /**
     * Replaces, rather than appends to, the current source, and clears any saved resume position.
     */
    override fun addMediaSource(mediaSource: MediaSourceInfo) {
        clearMediaSources()
        mediaSources.add(createMediaSource(mediaSource))
    }

    override fun addListener(listener: Listener) {
        listeners.addIfAbsent(ListenerHolder(listener))
    }

    /**
     * Cancelling the holder stops notifications already queued with older copies of the list from
     * reaching this listener.
     */
    override fun removeListener(listener: Listener) {
        for (listenerHolder in listeners) {
            if (listenerHolder.listener == listener) {
                listenerHolder.cancel()
                listeners.remove(listenerHolder)
            }
        }
    }

    override fun getPlayWhenReady(): Boolean {
        return exoPlayer.playWhenReady
    }

    override fun getPlaybackState(): Int {
        return exoPlayer.playbackState
    }

    fun clearMediaSources() {
        mediaSources.clear()
        resetPosition()
    }

    override fun pause() {
        exoPlayer.pause()
    }

    override fun play() {
        exoPlayer.play()
    }

    /**
     * onPrepare is sent first, and may be queued if a dispatch is running. When a position is
     * saved, the seek happens before setMediaSources, and resetPosition is false so the seek is
     * kept. For example, after release at window 0 and 15000 ms, this call rebuilds the player and
     * resumes at 15000 ms.
     */
    override fun prepare() {
        notifyListeners(
            { listener ->
                listener.onPrepare(this@ExoMediaPlayer)
            }
        )
        val haveStartPosition: Boolean = currentWindowIndex != C.INDEX_UNSET
        if (haveStartPosition) {
            exoPlayer.seekTo(
                currentWindowIndex, contentPosition
            )
        }
        exoPlayer.setMediaSources(mediaSources,  /* resetPosition= */!haveStartPosition)
        exoPlayer.prepare()
    }

    /**
     * The position is read before release, because the released instance is dropped right after.
     */
    override fun release() {
        savePosition()
        exoPlayer.release()
        // A released player cannot play again, so the next use builds a new one.
        exoPlayerInstance = null
    }

    /**
     * Both play-when-ready callbacks send the same notification, so listeners may receive it more
     * than once for one change.
     */
    private inner class PlayerListener : Player.Listener {
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            notifyPlayWhenReadyChanged()
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            notifyPlayWhenReadyChanged()
        }

        override fun onPlaybackStateChanged(state: Int) {
            notifyListeners { listener -> listener.onStateChanged() }
        }

        /**
         * A behind-live-window error clears the saved position and prepares again, so playback
         * restarts without a stale seek. Any other error saves the position for a later prepare
         * and reports a message.
         */
        override fun onPlayerError(error: ExoPlaybackException) {
            if (isBehindLiveWindow(error)) {
                resetPosition()
                prepare()
            } else {
                savePosition()
                handlePlaybackError(error)
            }
        }
    }

    /**
     * Starts from the unknown-error string, and source errors keep it. Renderer
     * decoder-initialization failures are split into query failure, missing secure decoder,
     * missing decoder (both with the MIME type), or init failure with the codec name. The pair's
     * first value is always 0.
     */
    private inner class ErrorMessageTranslator : ErrorMessageProvider<ExoPlaybackException> {
        @SuppressLint("SwitchIntDef")
        override fun getErrorMessage(throwable: ExoPlaybackException): Pair<Int, String> {
            var errorMessage = appContext.getString(R.string.hdp_error_unknown)
            when (throwable.type) {
                ExoPlaybackException.TYPE_SOURCE -> {
                    errorMessage = appContext.getString(R.string.hdp_error_unknown)
                }
                ExoPlaybackException.TYPE_RENDERER -> {
                    val exception = throwable.rendererException
                    if (exception is MediaCodecRenderer.DecoderInitializationException) {
                        errorMessage =
                            if (exception.codecInfo == null) {
                                if (exception.cause is MediaCodecUtil.DecoderQueryException) {
                                    appContext.getString(R.string.hdp_error_decoder_query)
                                } else if (exception.secureDecoderRequired) {
                                    appContext.getString(R.string.hdp_error_secure_decoder_missing, exception.mimeType)
                                } else {
                                    appContext.getString(R.string.hdp_error_decoder_missing, exception.mimeType)
                                }
                            } else {
                                appContext.getString(R.string.hdp_error_decoder_init, exception.codecInfo!!.name)
                            }
                    }
                }
            }
            return Pair.create(0, errorMessage)
        }
    }

    /**
     * Equality and hash come only from the wrapped listener, so a fresh holder matches an existing
     * one in addIfAbsent.
     */
    private class ListenerHolder(val listener: Listener) {

        private var cancelled: Boolean = false

        fun notifyListener(action: ((Listener) -> Unit)?) {
            if (!cancelled) {
                action?.invoke(listener)
            }
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ListenerHolder) {
                return false
            }
            return listener == other.listener
        }

        override fun hashCode(): Int {
            return listener.hashCode()
        }

        fun cancel() {
            cancelled = true
        }
    }

}
