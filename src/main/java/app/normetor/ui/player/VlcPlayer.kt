package app.normetor.ui.player

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import app.normetor.R
import app.normetor.data.local.Settings
import app.normetor.data.remote.HttpClientFactory
import app.normetor.util.AppLog
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.IMedia
import org.videolan.libvlc.util.VLCVideoLayout

/**
 * Implementação VLC (libVLC) do player.
 */
class VlcPlayer(context: Context) {

    interface Listener {
        fun onBuffering(percent: Float) {}
        fun onPlaying() {}
        fun onEnded() {}
        fun onError() {}

        fun onTimeChanged(timeMs: Long, lengthMs: Long) {}
        fun onVideoSize(width: Int, height: Int) {}

        /** Canal travou e está sendo religado sozinho. */
        fun onReconnecting() {}
    }

    enum class Aspect(val label: Int) {
        FIT(R.string.fit_screen),
        FILL(R.string.fill_screen),
        R16_9(R.string.aspect_16_9),
        R4_3(R.string.aspect_4_3),
        ORIGINAL(R.string.original_size)
    }

    data class Track(val id: Int, val name: String)

    /**
     * The buffer is read once here, so a changed setting takes effect only in a new instance.
     */
    private val cachingMs: Int = Settings.get(context.applicationContext).bufferMs

    /**
     * Opções do libVLC: `--http-reconnect` religa o stream HTTP, os caches de rede e ao vivo
     * seguem o buffer das configurações, e o resto cuida de quadros atrasados, user agent e
     * aparência das legendas.
     */
    private val libVlc: LibVLC = run {
        val options = arrayListOf<String>().apply {
            add("--http-reconnect")
            add("--network-caching=$cachingMs")
            add("--live-caching=$cachingMs")
            add("--file-caching=1500")
            // descarta quadros atrasados e estica o áudio em vez de travar
            add("--drop-late-frames")
            add("--skip-frames")
            add("--avcodec-skiploopfilter=1")
            add("--audio-time-stretch")
            // não carrega arquivos de legenda externos automaticamente
            add("--no-sub-autodetect-file")
            add("--http-user-agent=${HttpClientFactory.USER_AGENT}")
            add("--quiet")
            // aparência das legendas lida do Settings
            addAll(subtitleStyleOptions(Settings.get(context.applicationContext)))
        }
        LibVLC(context.applicationContext, options)
    }

    /**
     * This flag is read from the libVLC event callback and from main-thread posts.
     */
    @Volatile
    private var released: Boolean = false
    val mediaPlayer: MediaPlayer = MediaPlayer(libVlc)

    var listener: Listener? = null

    var videoWidth: Int = 0
        private set
    var videoHeight: Int = 0
        private set

    var aspect: Aspect = Aspect.FIT
        set(value) {
            if (released) return
            field = value
            when (value) {
                Aspect.FIT -> mediaPlayer.videoScale = MediaPlayer.ScaleType.SURFACE_BEST_FIT
                Aspect.FILL -> mediaPlayer.videoScale = MediaPlayer.ScaleType.SURFACE_FILL
                Aspect.R16_9 -> mediaPlayer.videoScale = MediaPlayer.ScaleType.SURFACE_16_9
                Aspect.R4_3 -> mediaPlayer.videoScale = MediaPlayer.ScaleType.SURFACE_4_3
                Aspect.ORIGINAL -> mediaPlayer.videoScale = MediaPlayer.ScaleType.SURFACE_ORIGINAL
            }
        }

    private val main: Handler = Handler(Looper.getMainLooper())

    // ── Watchdog de travamento ──
    // Se o tempo de reprodução não anda por mais do que a janela de buffer + 10s, o canal é
    // religado sozinho, até MAX_RECONNECTS vezes seguidas.
    var stallWatchdog: Boolean = false
    var currentUrl: String = ""
        private set
    private var lastTime: Long = -1L
    private var lastProgressAt: Long = 0L
    private var reconnects: Int = 0

    private val watchdog = object : Runnable {
        override fun run() {
            if (released || !stallWatchdog || currentUrl.isEmpty()) return
            val now = System.currentTimeMillis()
            val t = runCatching { mediaPlayer.time }.getOrDefault(-1L)
            // A time of 0, or -1 when reading the time fails, never counts as progress, so a
            // stream that never starts still times out.
            if (t != lastTime && t > 0L) {
                lastTime = t
                lastProgressAt = now
                reconnects = 0 // andou de novo: a falha passou
            }
            // The grace period is the buffer plus 10 s. With a 1500 ms buffer, a stall is declared
            // after 11.5 s without progress, which is noticed on the 3 s tick after that.
            if (now - lastProgressAt > cachingMs + 10_000L) {
                if (reconnects >= MAX_RECONNECTS) {
                    AppLog.w("VLC", "canal não voltou após $reconnects tentativas: ${AppLog.redact(currentUrl)}")
                    // The count is zeroed so a later play of this same URL, which keeps the count,
                    // gets the full set of attempts again. The loop is not rescheduled, so
                    // watching stops until the next start.
                    reconnects = 0
                    listener?.onError()
                    return // desiste de religar
                }
                reconnects++
                AppLog.w("VLC", "travou; religando ($reconnects/$MAX_RECONNECTS) ${AppLog.redact(currentUrl)}")
                listener?.onReconnecting()
                // start reposts the watchdog itself, so returning here avoids running two loops.
                start(currentUrl, 0L) // religa o mesmo canal sem posição inicial
                return
            }
            main.postDelayed(this, WATCHDOG_TICK_MS)
        }
    }

    init {
        mediaPlayer.setEventListener { ev ->
            when (ev.type) {
                MediaPlayer.Event.Buffering -> listener?.onBuffering(ev.buffering)
                MediaPlayer.Event.Playing -> listener?.onPlaying()
                MediaPlayer.Event.EndReached -> listener?.onEnded()
                MediaPlayer.Event.EncounteredError -> {
                    AppLog.w("VLC", "erro em ${AppLog.redact(currentUrl)}")
                    listener?.onError()
                }

                MediaPlayer.Event.TimeChanged -> listener?.onTimeChanged(mediaPlayer.time, mediaPlayer.length)
                MediaPlayer.Event.Vout -> {
                    if (ev.voutCount > 0) readVideoSize()
                }

                MediaPlayer.Event.ESAdded -> {
                    // The delayed read is a no-op if the player is released before it runs.
                    if (ev.esChangedType == IMedia.Track.Type.Video) main.postDelayed(::readVideoSize, 500L)
                }
            }
        }
    }

    private fun readVideoSize() {
        if (released) return
        try {
            val track = mediaPlayer.currentVideoTrack ?: return
            // The listener is notified only for positive sizes that differ from the last one
            // reported.
            if (track.width > 0 && track.height > 0 && (track.width != videoWidth || track.height != videoHeight)) {
                videoWidth = track.width
                videoHeight = track.height
                listener?.onVideoSize(track.width, track.height)
            }
        } catch (_: Exception) {
        }
    }

    fun attach(layout: VLCVideoLayout) {
        if (released) return
        mediaPlayer.attachViews(layout, null, false, false)
    }

    fun detach() {
        if (!released) runCatching { mediaPlayer.detachViews() }
    }

    /** @param startMs posição inicial (0 = do início) */
    fun play(url: String, startMs: Long = 0L) {
        if (released || url.isBlank()) return
        // Replaying the same URL keeps the attempt count, so manual retries and watchdog
        // reconnects share the limit.
        if (url != currentUrl) reconnects = 0 // canal novo zera as tentativas de religar
        start(url, startMs)
    }

    /**
     * Toca de fato — separado de [play] para o watchdog poder religar o mesmo canal
     * sem zerar o próprio contador de tentativas.
     */
    private fun start(url: String, startMs: Long) {
        currentUrl = url
        // The size is zeroed so the first valid track of this stream always fires onVideoSize,
        // even when the size matches the previous stream.
        videoWidth = 0
        videoHeight = 0
        runCatching { mediaPlayer.stop() }
        val media = Media(libVlc, Uri.parse(url)).apply {
            setHWDecoderEnabled(true, false) // hardware quando possível, software como reserva
            addOption(":network-caching=$cachingMs")
            // start-time is given in whole seconds. For example, 90500 ms starts at 90 s.
            if (startMs > 0L) addOption(":start-time=${startMs / 1000}")
        }
        mediaPlayer.media = media
        media.release()
        mediaPlayer.play()
        // The baseline is reset so the stall window counts from this start, not from the last
        // progress of the previous stream.
        lastTime = -1L
        lastProgressAt = System.currentTimeMillis()
        // Any pending tick is dropped first, so at most one watchdog loop is ever queued.
        main.removeCallbacks(watchdog)
        if (stallWatchdog) main.postDelayed(watchdog, WATCHDOG_TICK_MS)
        AppLog.d("VLC", "play ${AppLog.redact(url)} @${startMs}ms buffer=${cachingMs}ms")
    }

    fun stop() {
        main.removeCallbacks(watchdog) // para o watchdog
        if (!released) runCatching { mediaPlayer.stop() }
    }

    /** The watchdog rests while paused, so a pause is never taken for a stall. */
    fun pause() {
        if (!released && mediaPlayer.isPlaying) { mediaPlayer.pause(); main.removeCallbacks(watchdog) }
    }

    /** Playing again starts the watchdog's stall window afresh. */
    fun resume() {
        if (!released && !mediaPlayer.isPlaying) {
            mediaPlayer.play()
            lastProgressAt = System.currentTimeMillis()
            main.removeCallbacks(watchdog)
            if (stallWatchdog) main.postDelayed(watchdog, WATCHDOG_TICK_MS)
        }
    }

    fun isPlaying(): Boolean = !released && mediaPlayer.isPlaying

    /**
     * The player can report -1 when nothing is loaded, so the value is clamped to 0.
     */
    fun getTime(): Long = if (released) 0L else mediaPlayer.time.coerceAtLeast(0L)
    fun getLength(): Long = if (released) 0L else mediaPlayer.length.coerceAtLeast(0L)

    fun seekTo(ms: Long) {
        if (released) return
        // When the length is unknown (0), the upper bound becomes Long.MAX_VALUE, so only negative
        // targets are clamped.
        if (mediaPlayer.isSeekable) mediaPlayer.time = ms.coerceIn(0L, getLength().takeIf { it > 0L } ?: Long.MAX_VALUE)
    }

    /** 0..100 */
    fun setVolume(percent: Int) {
        if (!released) mediaPlayer.volume = percent.coerceIn(0, 100)
    }

    fun nextAspect(): Aspect {
        val all = Aspect.values()
        // The cycle wraps from ORIGINAL back to FIT. After release the setter ignores the value,
        // so the current aspect is returned unchanged.
        aspect = all[(aspect.ordinal + 1) % all.size]
        return aspect
    }

    // ── Faixas (áudio e legendas) ──
    fun audioTracks(): List<Track> {
        if (released) return emptyList()
        return (mediaPlayer.audioTracks ?: emptyArray()).map { Track(it.id, it.name) }
    }

    fun subtitleTracks(): List<Track> {
        if (released) return emptyList()
        return (mediaPlayer.spuTracks ?: emptyArray()).map { Track(it.id, it.name) }
    }

    var audioTrack: Int
        get() = if (released) -1 else mediaPlayer.audioTrack
        set(id) {
            if (!released) mediaPlayer.audioTrack = id
        }
    var subtitleTrack: Int
        get() = if (released) -1 else mediaPlayer.spuTrack
        set(id) {
            if (!released) mediaPlayer.spuTrack = id
        }

    /**
     * release can be called repeatedly. released is set first so every other method bails out.
     * Each step is wrapped separately so one failure does not skip the rest, and the player is
     * released before libVlc.
     */
    fun release() {
        if (released) return
        released = true
        main.removeCallbacks(watchdog)
        runCatching { mediaPlayer.stop() }
        runCatching { mediaPlayer.detachViews() }
        runCatching { mediaPlayer.release() }
        runCatching { libVlc.release() }
    }

    companion object {
        /** Vistoria do travamento a cada 3s. */
        private const val WATCHDOG_TICK_MS = 3_000L

        /** Quantas vezes religa o mesmo canal antes de desistir. */
        private const val MAX_RECONNECTS = 5

        /** Traduz a aparência do app (tamanho sp, cores ARGB, fundo) para opções do libVLC. */
        fun subtitleStyleOptions(settings: Settings): List<String> = subtitleStyleOptions(
            settings.subtitlesEnabled,
            settings.subtitleSizeSp,
            settings.subtitleColor,
            settings.subtitleBackground
        )

        /**
         * O rel-fontsize do freetype é um divisor: quanto maior o valor, menor a fonte.
         * Por isso usa 320 / tamanho em sp, limitado a 5..32.
         */
        fun subtitleStyleOptions(enabled: Boolean, sizeSp: Int, color: Int, bg: Int): List<String> {
            // When subtitles are disabled, no styling options are sent at all.
            if (!enabled) return listOf("--no-spu")
            // The size is clamped to 10..60 sp before dividing, so rel falls within 32..5. For
            // example, 20 sp gives 320 / 20 = 16, and 60 sp gives 5.
            val rel = (320 / sizeSp.coerceIn(10, 60)).coerceIn(5, 32)
            // The alpha byte is taken with ushr so a negative ARGB Int still yields 0..255. For
            // example, 0x80000000 gives 128.
            val bgOp = bg ushr 24
            return listOf(
                "--spu",
                "--freetype-rel-fontsize=$rel",
                "--freetype-color=${color and 0xFFFFFF}",
                "--freetype-opacity=${color ushr 24}",
                "--freetype-background-color=${bg and 0xFFFFFF}",
                "--freetype-background-opacity=$bgOp",
                // contorno só quando o fundo é totalmente transparente
                "--freetype-outline-thickness=${if (bgOp == 0) 2 else 0}"
            )
        }
    }
}
