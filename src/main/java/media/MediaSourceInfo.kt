package media

import android.net.Uri

/** What ExoMediaPlayer needs to build a source: where it is, how to read it, and its DRM. */
data class MediaSourceInfo(
    val uri: Uri,
    /** Overrides the format inferred from the URI: mpd, m3u8, ism, or any other for progressive. */
    val extension: String? = null,
    /** Request headers sent with the HTTP requests. */
    val headers: Map<String, String> = emptyMap(),
    val drmConfig: DrmConfig? = null
) {
    /** Widevine licence settings. */
    data class DrmConfig(
        val licenseUri: String,
        val requestHeaders: Map<String, String> = emptyMap()
    )
}
