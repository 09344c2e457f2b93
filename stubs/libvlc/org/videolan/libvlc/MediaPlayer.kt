// Stand-in for the native VLC engine, which cannot load on the JVM: it decodes nothing.
package org.videolan.libvlc

import android.os.Handler
import android.os.Looper
import org.videolan.libvlc.interfaces.IMedia
import org.videolan.libvlc.util.VLCVideoLayout

/**
 * Keeps the playback state and posts the events on the main looper, as the engine does.
 * Every media opens with the same made-up length, [LENGTH_MS] and one audio track, and its time
 * moves one second per second of the looper clock until that length is reached. An http(s)
 * media is requested once when it opens: when the request fails or answers with an HTTP error,
 * it does not open and EncounteredError is raised.
 */
class MediaPlayer(val libVlc: LibVLC) {

    fun interface EventListener {
        fun onEvent(event: Event)
    }

    class Event(val type: Int, val buffering: Float = 0f, val voutCount: Int = 0, val esChangedType: Int = -1) {
        companion object {
            const val Opening = 1
            const val Buffering = 2
            const val Playing = 3
            const val Paused = 4
            const val Stopped = 5
            const val EndReached = 6
            const val EncounteredError = 7
            const val TimeChanged = 8
            const val Vout = 9
            const val ESAdded = 10
        }
    }

    enum class ScaleType { SURFACE_BEST_FIT, SURFACE_FILL, SURFACE_16_9, SURFACE_4_3, SURFACE_ORIGINAL }

    class TrackDescription(val id: Int, val name: String)

    private val main = Handler(Looper.getMainLooper())
    private var listener: EventListener? = null
    private var opened = false
    private var pos = 0L

    var media: Media? = null
    var isPlaying = false
        private set
    var length = 0L
        private set
    var time: Long
        get() = pos
        set(value) {
            if (!opened) return
            pos = value.coerceIn(0L, length)
            raise(Event(Event.TimeChanged))
        }
    val isSeekable: Boolean get() = opened
    var videoScale = ScaleType.SURFACE_BEST_FIT
    var volume = 100

    /** No stream is demuxed: an open media lists one made-up audio track and no subtitles. */
    val audioTracks: Array<TrackDescription>? get() = if (opened) arrayOf(TrackDescription(1, "Faixa 1")) else null
    val spuTracks: Array<TrackDescription>? get() = null
    var audioTrack = -1
    var spuTrack = -1
    val currentVideoTrack: IMedia.VideoTrack? get() = null

    private val tick = object : Runnable {
        override fun run() {
            if (!isPlaying) return
            time = pos + TICK_MS
            if (pos < length) {
                main.postDelayed(this, TICK_MS)
            } else {
                isPlaying = false
                opened = false
                raise(Event(Event.EndReached))
            }
        }
    }

    fun setEventListener(l: EventListener?) {
        listener = l
    }

    fun attachViews(layout: VLCVideoLayout, displayManager: Any?, subtitles: Boolean, textureView: Boolean) {}

    fun detachViews() {}

    /** Opens the media from its `:start-time=` option when stopped, or resumes it when paused. */
    fun play() {
        val m = media ?: return
        if (isPlaying) return
        if (!opened) {
            if (!sourceOpens(m)) {
                raise(Event(Event.EncounteredError))
                return
            }
            opened = true
            raise(Event(Event.Opening))
            length = LENGTH_MS
            val startSec = m.options.lastOrNull { it.startsWith(":start-time=") }?.substringAfter('=')?.toLongOrNull() ?: 0L
            pos = (startSec * 1000).coerceIn(0L, length)
            raise(Event(Event.Buffering, buffering = 100f))
            audioTrack = 1
        }
        isPlaying = true
        raise(Event(Event.Playing))
        main.postDelayed(tick, TICK_MS)
    }

    fun pause() {
        if (!isPlaying) return
        isPlaying = false
        main.removeCallbacks(tick)
        raise(Event(Event.Paused))
    }

    fun stop() {
        if (!opened) return
        opened = false
        isPlaying = false
        pos = 0L
        length = 0L
        main.removeCallbacks(tick)
        raise(Event(Event.Stopped))
    }

    fun release() {
        stop()
        listener = null
        media = null
        main.removeCallbacksAndMessages(null)
    }

    /** An http(s) media must answer its request without an HTTP error; any other media opens. */
    private fun sourceOpens(m: Media): Boolean {
        val scheme = m.uri.scheme
        if (scheme != "http" && scheme != "https") return true
        return runCatching {
            val c = java.net.URL(m.uri.toString()).openConnection() as java.net.HttpURLConnection
            c.connectTimeout = 5_000
            c.readTimeout = 5_000
            try { c.responseCode < 400 } finally { c.disconnect() }
        }.getOrDefault(false)
    }

    private fun raise(event: Event) {
        main.post { listener?.onEvent(event) }
    }

    companion object {
        const val LENGTH_MS = 60 * 60_000L
        private const val TICK_MS = 1_000L
    }
}
