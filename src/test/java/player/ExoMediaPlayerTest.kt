/*
 * Checks ExoMediaPlayer under Robolectric against generated WAV files, hand-written streaming
 * manifests and a loopback HTTP server. JUnit makes a new instance for each test method, so every
 * test starts with its own player and its own heard list. The Recorder listener appends each
 * callback to heard as a string, and the tests compare that log against the sequences they expect.
 * Asynchronous outcomes are awaited through TestMedia.runUntil with a condition, not with a fixed
 * delay, and a false return from it fails the test.
 */
package player

import android.media.MediaFormat
import android.net.Uri
import app.R
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.dash.manifest.DashManifest
import com.google.android.exoplayer2.source.hls.HlsManifest
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest
import com.sun.net.httpserver.HttpServer
import media.MediaSourceInfo
import media.TestMedia
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class ExoMediaPlayerTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val context = RuntimeEnvironment.getApplication()
    private val player = ExoMediaPlayer.Builder(context).build()
    private val heard = mutableListOf<String>()

    /**
     * Each entry is prefixed with name so the log shows which listener heard a callback; state
     * entries read the player's state when the callback runs, since onStateChanged takes no
     * argument.
     */
    private open inner class Recorder(val name: String = "") : MediaPlayer.Listener {
        override fun onStateChanged() {
            heard += name + "state " + player.getPlaybackState()
        }

        override fun onError(player: MediaPlayer?, errorMessage: CharSequence?) {
            heard += name + "error " + errorMessage
        }

        override fun onPrepare(player: MediaPlayer?) {
            heard += name + "prepare"
        }

        override fun onPlayWhenReadyChanged(player: MediaPlayer?, isBuffering: Boolean) {
            heard += name + "playWhenReady " + isBuffering
        }
    }

    private fun wav(name: String, durationMs: Int) = TestMedia.writeWav(File(folder.root, name), durationMs)

    @Test
    fun playsALocalFileToTheEnd() {
        player.addListener(Recorder())
        player.addMediaSource(TestMedia.source(wav("a.wav", 1000)))
        player.prepare()
        player.play()
        assertTrue(player.getPlayWhenReady())
        // runUntil returns false if its default 5000 steps, 50 seconds of simulated time, run out
        // before the condition holds.
        assertTrue(TestMedia.runUntil(player) { player.getPlaybackState() == Player.STATE_ENDED })
        // Prepare must come before every other callback; the later callbacks only need to occur,
        // in any order, so containsAll is used for them.
        assertEquals("prepare", heard.first())
        assertTrue(heard.toString(), heard.containsAll(listOf("playWhenReady true",
            "state ${Player.STATE_BUFFERING}", "state ${Player.STATE_READY}", "state ${Player.STATE_ENDED}")))
        player.pause()
        assertFalse(player.getPlayWhenReady())
    }

    @Test
    fun listenerRules() {
        val removed = Recorder("removed ")
        val outer = object : Recorder("outer ") {
            override fun onPrepare(player: MediaPlayer?) {
                super.onPrepare(player)
                // The player has never been prepared in this test, so this nested notification
                // records STATE_IDLE.
                player!!.notifyListeners { it.onStateChanged() }
                player.removeListener(removed)
                heard += "outer done"
            }
        }
        player.addListener(outer)
        player.addListener(outer)
        player.addListener(removed)
        player.notifyListeners { it.onPrepare(player) }
        // Added twice, heard once; the nested notification runs after the outer one, and the
        // listener removed meanwhile hears neither the queued nor the nested notification.
        assertEquals(listOf("outer prepare", "outer done", "outer state ${Player.STATE_IDLE}"), heard)
    }

    /**
     * ExoMediaPlayer keeps a single item, so each call measures only the new source: its manifest
     * and the duration of its first window. Waiting for a manifest rather than a ready state is
     * enough, because the segment files the manifests name are never written. The runUntil result
     * is ignored; the assertions fail instead if no manifest arrives.
     */
    private fun timelineOf(source: MediaSourceInfo): Pair<Any?, Long> {
        player.addMediaSource(source)
        player.prepare()
        TestMedia.runUntil(player) { player.getPlayer().currentManifest != null }
        val window = player.getPlayer().currentTimeline.getWindow(0, Timeline.Window())
        return Pair(player.getPlayer().currentManifest, window.durationMs)
    }

    @Test
    fun picksTheSourceFromTheUriOrTheExtension() {
        val mpd = File(folder.root, "a.mpd")
        // mediaPresentationDuration PT10S is ten seconds, the 10000 ms window asserted below.
        mpd.writeText("""<MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="static" mediaPresentationDuration="PT10S"
            minBufferTime="PT1S"><Period><AdaptationSet mimeType="audio/mp4"><Representation id="a" bandwidth="1000"
            codecs="mp4a.40.2"><BaseURL>a.mp4</BaseURL><SegmentBase indexRange="0-10"/></Representation>
            </AdaptationSet></Period></MPD>""")
        // Two segments of 4 seconds each make the 8000 ms window asserted below.
        val hls = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXTINF:4.0,\na.ts\n#EXTINF:4.0,\nb.ts\n#EXT-X-ENDLIST\n"
        val m3u8 = File(folder.root, "b.m3u8").apply { writeText(hls) }
        // The same playlist under a .txt name; only the m3u8 extension override can make it load
        // as HLS.
        val text = File(folder.root, "c.txt").apply { writeText(hls) }
        // The file itself has no extension; its path ends in d.ism/Manifest, and the test expects
        // the Smooth Streaming source to be chosen from that path.
        val ism = File(folder.newFolder("d.ism"), "Manifest")
        // Duration 60000000 at TimeScale 10000000 ticks per second is 6 seconds, the 6000 ms
        // asserted below.
        ism.writeText("""<SmoothStreamingMedia MajorVersion="2" MinorVersion="0" TimeScale="10000000" Duration="60000000">
            <StreamIndex Type="audio" Url="QualityLevels({bitrate})/Fragments(audio={start time})" Chunks="1"
            QualityLevels="1"><QualityLevel Index="0" Bitrate="64000" FourCC="AACL" SamplingRate="44100" Channels="2"
            BitsPerSample="16" PacketSize="4" AudioTag="255" CodecPrivateData="1210"/><c d="60000000"/>
            </StreamIndex></SmoothStreamingMedia>""")

        val (dash, dashMs) = timelineOf(TestMedia.source(mpd))
        assertTrue(dash is DashManifest)
        assertEquals(10000, dashMs)
        val (hlsManifest, hlsMs) = timelineOf(TestMedia.source(m3u8))
        assertTrue(hlsManifest is HlsManifest)
        assertEquals(8000, hlsMs)
        val (ss, ssMs) = timelineOf(TestMedia.source(ism))
        assertTrue(ss is SsManifest)
        assertEquals(6000, ssMs)
        assertTrue(timelineOf(TestMedia.source(text, "m3u8")).first is HlsManifest)
    }

    @Test
    fun sendsHeadersAndPutsDrmOnTheItem() {
        val file = wav("a.wav", 500)
        var token: String? = null
        // Port 0 lets the system pick a free port. The handler records the X-Token header of each
        // request it receives and serves the WAV bytes with their exact length.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            token = exchange.requestHeaders.getFirst("X-Token")
            exchange.sendResponseHeaders(200, file.length())
            exchange.responseBody.use { it.write(file.readBytes()) }
        }
        server.start()
        try {
            val uri = Uri.parse("http://127.0.0.1:${server.address.port}/a.wav")
            player.addMediaSource(MediaSourceInfo(uri, headers = mapOf("X-Token" to "abc")))
            player.prepare()
            // Reaching READY needs the file to have been fetched, so the handler has run and
            // stored the token by then.
            assertTrue(TestMedia.runUntil(player) { player.getPlaybackState() == Player.STATE_READY })
            assertEquals("abc", token)
        } finally {
            server.stop(0)
        }

        val drm = MediaSourceInfo.DrmConfig("http://localhost/licence", mapOf("Auth" to "key"))
        // The loopers are not advanced after this prepare, so the assertions read only the
        // Widevine settings that ExoMediaPlayer put on the media item.
        player.addMediaSource(MediaSourceInfo(Uri.fromFile(file), drmConfig = drm))
        player.prepare()
        // Index 0 is the DRM item, because the player holds one item at a time and this one
        // replaced the HTTP item.
        val drmConfiguration = player.getPlayer().getMediaItemAt(0).playbackProperties!!.drmConfiguration!!
        assertEquals(C.WIDEVINE_UUID, drmConfiguration.uuid)
        assertEquals(Uri.parse("http://localhost/licence"), drmConfiguration.licenseUri)
        assertEquals(mapOf("Auth" to "key"), drmConfiguration.requestHeaders)
        assertTrue(drmConfiguration.multiSession)
    }

    @Test
    fun resumesWhereItStoppedAfterAnErrorOrARelease() {
        player.addListener(Recorder())
        // The file is not written yet, so preparing fails and the error callback carries the
        // generic unknown-error string.
        val file = File(folder.root, "late.wav")
        player.addMediaSource(TestMedia.source(file))
        player.prepare()
        // The seek is made before the failure, and sets the position the player is expected to
        // come back to.
        player.getPlayer().seekTo(2000)
        assertTrue(TestMedia.runUntil(player) { heard.any { it.startsWith("error") } })
        assertEquals("error " + context.getString(R.string.hdp_error_unknown), heard.last { it.startsWith("error") })

        // Writing a 5 second file under the same name lets a second prepare of the same source
        // succeed.
        wav(file.name, 5000)
        player.prepare()
        assertTrue(TestMedia.runUntil(player) { player.getPlaybackState() == Player.STATE_READY })
        // 2000 ms shows that preparing after an error keeps the earlier seek position rather than
        // starting again at 0.
        assertEquals(2000, player.getPlayer().currentPosition)

        // Even after release, a new prepare is expected to reach READY at the same 2000 ms.
        player.release()
        player.prepare()
        assertTrue(TestMedia.runUntil(player) { player.getPlaybackState() == Player.STATE_READY })
        assertEquals(2000, player.getPlayer().currentPosition)
    }

    @Test
    fun reportsADecoderThatFailsToStart() {
        // Format tag 7 is the WAV tag for mu-law, so the file written below needs a decoder for
        // this MIME type.
        val mimeType = "audio/g711-mlaw"
        // Registers test.mlaw as the only codec for this type, so the player picks it; its
        // onConfigured throws, which is the start failure under test.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.mlaw").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createAudioFormat(mimeType, 8000, 1)).build()).build())
        ShadowMediaCodec.addDecoder("test.mlaw", ShadowMediaCodec.CodecConfig(1024, 1024, object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(input: java.nio.ByteBuffer, output: java.nio.ByteBuffer) {}

            override fun onConfigured(format: MediaFormat?, surface: android.view.Surface?, crypto: android.media.MediaCrypto?, flags: Int) =
                throw IllegalStateException("no such codec here")
        }))
        player.addListener(Recorder())
        player.addMediaSource(TestMedia.source(TestMedia.writeWav(File(folder.root, "mu.wav"), 1000, format = 7)))
        player.prepare()
        assertTrue(TestMedia.runUntil(player) { heard.any { it.startsWith("error") } })
        // The decoder-init message takes the decoder's name, test.mlaw, as its format argument.
        assertEquals("error " + context.getString(R.string.hdp_error_decoder_init, "test.mlaw"), heard.last { it.startsWith("error") })
    }
}
