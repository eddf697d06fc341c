package media

import android.net.Uri
import android.os.Looper
import com.google.android.exoplayer2.ExoPlayer
import org.robolectric.Shadows.shadowOf
import player.MediaPlayer
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/** Media the tests and the example make, and the host's clock that drives a player. */
object TestMedia {
    /** Writes a silent 8 kHz mono WAV file: 16-bit PCM, or 8-bit samples of another [format] tag. */
    fun writeWav(file: File, durationMs: Int, format: Int = 1): File {
        // Tag 1 is PCM with 16-bit samples, so each takes 2 bytes; other tags get 1 byte.
        val bytesPerSample = if (format == 1) 2 else 1
        // For example, 1000 ms of 16-bit mono is 8000 * 2 * 1000 / 1000 = 16000 bytes.
        val dataSize = 8000 * bytesPerSample * durationMs / 1000
        // The RIFF size is 36 + dataSize, which is the file length less the 8 bytes of the RIFF
        // tag and size.
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + dataSize).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(format.toShort()).putShort(1).putInt(8000).putInt(8000 * bytesPerSample)
            .putShort(bytesPerSample.toShort()).putShort((8 * bytesPerSample).toShort())
            .put("data".toByteArray()).putInt(dataSize)
        file.writeBytes(header.array() + ByteArray(dataSize))
        return file
    }

    fun source(file: File, extension: String? = null) = MediaSourceInfo(Uri.fromFile(file), extension)

    /** Advances the main and playback loopers in 10 ms steps until [done] holds or the cap runs out. */
    fun runUntil(player: MediaPlayer, maxSteps: Int = 5000, done: () -> Boolean): Boolean {
        val playbackLooper = (player.getPlayer() as ExoPlayer).playbackLooper
        repeat(maxSteps) {
            if (done()) return true
            // The main looper moves the clock on, the playback looper handles its messages, and
            // the main looper then handles what they posted back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            shadowOf(playbackLooper).idle()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // One last check, so that a condition met on the final step still counts.
        return done()
    }
}
