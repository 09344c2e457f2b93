/*
 * Holds fixed app-wide settings: the edition flag, version name, the default remote playlist and
 * video feed locations, the update and manual download locations, and the minimum auto sync
 * interval.
 */
package app.normetor.core

object AppConfig {
    val edition: String = "free"
    val isFreeEdition: Boolean
        get() = edition == "free"
    val versionName: String = "1.0.13"

    // Automatic remote playlist.
    const val DEFAULT_PLAYLIST_URL = "https://media-host.example/lista/canais.m3u"
    const val DEFAULT_PLAYLIST_NAME = "Canais abertos Brasil"

    const val YOUTUBE_LIVE_URL = "https://media-host.example/lista/youtube.json"
    const val YOUTUBE_VOD_URL = "https://media-host.example/lista/youtube-vod.json"

    const val MIN_AUTO_SYNC_HOURS = 6

    const val OLD_DEFAULT_PLAYLIST_URL = "https://iptv-org.github.io/iptv/countries/br.m3u"
    const val MANUAL_DOWNLOAD_URL = "media-host.example/baixar"
    const val UPDATE_URL = "https://media-host.example/update.json"
}
