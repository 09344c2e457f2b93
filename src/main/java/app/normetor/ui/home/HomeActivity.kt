/*
 * The home screen of the app, built from the shared `repo` and `settings` inherited from
 * BaseActivity. onCreate sets up the fixed parts: the header buttons, the navigation rail and the
 * quick-access cards. It then loads the XMLTV guide in the background and fills in the card
 * counts. Each onResume rebuilds the data-driven parts: the header, the channel segments, the
 * continue, favourites and recents rows, and the YouTube live and VOD data, which is fetched on
 * the IO dispatcher and applied on the main thread. It also starts the clock and the connectivity
 * listener, and onPause stops both again.
 */
package app.normetor.ui.home

import android.app.Dialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import app.normetor.R
import app.normetor.core.AppConfig
import app.normetor.data.local.AppDatabase
import app.normetor.data.model.ContentType
import app.normetor.data.remote.ChannelNames
import app.normetor.data.remote.YouTubeLive
import app.normetor.data.remote.YouTubeLiveItem
import app.normetor.data.remote.YouTubeVod
import app.normetor.net.ConnectivityMonitor
import app.normetor.sync.SyncManager
import app.normetor.sync.SyncPolicy
import app.normetor.ui.common.BaseActivity
import app.normetor.ui.common.Dialogs
import app.normetor.ui.common.NavRail
import app.normetor.ui.common.Segments
import app.normetor.ui.live.LiveActivity
import app.normetor.ui.player.YouTubeActivity
import app.normetor.ui.playlist.PlaylistsActivity
import app.normetor.ui.search.SearchActivity
import app.normetor.ui.settings.SettingsActivity
import app.normetor.ui.vod.MovieInfoActivity
import app.normetor.ui.vod.SeasonActivity
import app.normetor.ui.vod.SeriesInfoActivity
import app.normetor.ui.vod.VodBrowseActivity
import app.normetor.update.AppUpdater
import app.normetor.util.AppLog
import app.normetor.util.ImageLoader
import app.normetor.util.TimeFmt
import app.normetor.util.colorOf
import app.normetor.util.deviceId
import app.normetor.util.show
import app.normetor.util.toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Pantalla principal.
 * - Encabezado: reloj + datos de la lista activa + cuenta, recarga y cambio de lista.
 * - Barra lateral de navegación.
 * - Accesos rápidos con tarjetas (cada una muestra el # de items).
 * - Segmentos de canales en vivo.
 * - "Seguir viendo" (pelis a medio ver + series recientes), favoritos, recientes y YouTube en vivo.
 */
class HomeActivity : BaseActivity() {

    private lateinit var rail: NavRail

    private lateinit var txtTime: TextView
    /**
     * The handler is bound to the main looper, so the clock runnable runs on the UI thread and may
     * write to txtTime directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 10 seconds. onResume starts the chain and onPause removes it, so the
     * clock only ticks while the screen is in the foreground.
     */
    private val clock = object : Runnable {
        override fun run() {
            txtTime.text = TimeFmt.clock(System.currentTimeMillis(), settings.timeFormat24h)
            handler.postDelayed(this, 10_000)
        }
    }

    /** Versión de datos del repositorio vista en el último onResume. */
    private var seenDataVersion = -1L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When this check returns false, onCreate stops before the layout is set, so none of the
        // views below are wired.
        if (!requireCatalogOrRestart()) return
        setContentView(R.layout.activity_home)

        txtTime = findViewById(R.id.txt_time)

        // Marks HOME as the current section in the rail.
        rail = NavRail(this, findViewById(R.id.nav_rail), NavRail.Section.HOME)
        // Desde la barra lateral, el foco pasa a la derecha a la primera tarjeta rápida.
        rail.setNextFocusRight(R.id.card_live)

        // Builds the footer text from two string resources, the version name and this device's id.
        findViewById<TextView>(R.id.txt_version).text =
            getString(R.string.version) + " ${AppConfig.versionName} · " +
                getString(R.string.device_id) + " " + deviceId(this)

        // Tarjetas de acceso rápido
        quickCard(R.id.card_live, R.drawable.ic_nav_live, R.string.live_tv)
            { startActivity(Intent(this, LiveActivity::class.java)) }
        // Movies and series open the same browse screen, told apart only by the "type" string
        // extra.
        quickCard(R.id.card_movies, R.drawable.ic_nav_movies, R.string.movies) {
            startActivity(
                Intent(this, VodBrowseActivity::class.java)
                    .putExtra("type", "MOVIE")
            )
        }
        quickCard(R.id.card_series, R.drawable.ic_nav_series, R.string.series) {
            startActivity(
                Intent(this, VodBrowseActivity::class.java)
                    .putExtra("type", "SERIES")
            )
        }
        quickCard(R.id.card_search, R.drawable.ic_search, R.string.search)
            { startActivity(Intent(this, SearchActivity::class.java)) }

        // Cuenta (datos + expiración), recarga y cambiar lista.
        findViewById<View>(R.id.btn_account).setOnClickListener { showAccount() }
        // Asks for a forced sync of the active playlist and reloads the guide; see reload.
        findViewById<View>(R.id.btn_reload).setOnClickListener { reload() }
        // Finishes Home after opening the playlist picker, so Home does not stay on the back stack
        // while another list is chosen.
        findViewById<View>(R.id.btn_change).setOnClickListener {
            startActivity(Intent(this, PlaylistsActivity::class.java).putExtra("is_home", true))
            finish()
        }

        // Resalta la tarjeta de Live TV con su fondo propio e ícono/textos en blanco.
        findViewById<View>(R.id.card_live).apply {
            // The Live TV card gets its own background. Setting the icon background to 0 clears
            // the default icon backdrop, so only the white-tinted icon shows.
            setBackgroundResource(R.drawable.card_live_bg)
            findViewById<ImageView>(R.id.qc_icon).apply {
                setBackgroundResource(0)
                setColorFilter(colorOf(this@HomeActivity, R.color.white))
            }
            findViewById<TextView>(R.id.qc_title).setTextColor(colorOf(this@HomeActivity, R.color.white))
            findViewById<TextView>(R.id.qc_sub).setTextColor(colorOf(this@HomeActivity, R.color.white))
            // Gives the Live TV card the initial D-pad focus.
            requestFocus()
        }

        // Carga la EPG (XMLTV) si hace falta y luego actualiza los conteos de las tarjetas.
        scope.launch {
            // runCatching swallows any failure of the guide load, so the card counts below are
            // still filled.
            runCatching { repo.loadXmltvIfNeeded() }
            fillQuickSubtitles()
        }
    }

    /** Tarjeta de acceso rápido: ícono + texto (el contador se llena luego en fillQuickSubtitles). */
    private fun quickCard(cardId: Int, iconRes: Int, titleRes: Int, click: () -> Unit) {
        // All four cards reuse the same child ids (qc_icon, qc_title, qc_sub), so the lookups must
        // be scoped to each card view.
        findViewById<View>(cardId).apply {
            findViewById<ImageView>(R.id.qc_icon).setImageResource(iconRes)
            findViewById<TextView>(R.id.qc_title).setText(titleRes)
            // Descripción para TalkBack.
            contentDescription = getString(titleRes)
            setOnClickListener { click() }
        }
    }

    /** Subtítulos de las tarjetas con los conteos reales. */
    private fun fillQuickSubtitles() {
        // Reads the current list sizes from repo. It runs after the guide load, from updateHeader,
        // and after YouTube VOD data is applied, so the counts follow later catalog changes.
        findViewById<View>(R.id.card_live).findViewById<TextView>(R.id.qc_sub).text =
            getString(R.string.channels_count, repo.live.size)
        findViewById<View>(R.id.card_movies).findViewById<TextView>(R.id.qc_sub).text =
            getString(R.string.items_count, repo.movies.size)
        findViewById<View>(R.id.card_series).findViewById<TextView>(R.id.qc_sub).text =
            getString(R.string.items_count, repo.series.size)
        findViewById<View>(R.id.card_search).findViewById<TextView>(R.id.qc_sub).text =
            getString(R.string.search_hint_home)
    }

    /** Llena el encabezado, los subtítulos de las tarjetas y los segmentos de canales. */
    private fun updateHeader() {
        // Without an active playlist the header keeps its previous contents, and the segments are
        // not rebuilt either.
        val p = repo.playlist ?: return
        val exp = repo.account?.expDate
        // The view named txt_expire receives the live, movie and series counts, not an expiry.
        findViewById<TextView>(R.id.txt_expire).text =
            getString(R.string.items_summary, repo.live.size, repo.movies.size, repo.series.size)
        findViewById<TextView>(R.id.txt_playlist_name).text = p.name
        // No account means a plain M3U list. An account with no expiry date shows as unlimited;
        // otherwise the expiry is shown as a date converted from epoch seconds.
        findViewById<TextView>(R.id.txt_playlist_info).text =
            when {
                repo.account == null -> "M3U"
                exp == null -> getString(R.string.unlimited)
                else -> getString(R.string.expires_at, TimeFmt.epochSecToDate(exp))
            }
        fillQuickSubtitles()
        // A failure while building the segments is only logged, so the rest of the header still
        // stays filled.
        runCatching { fillSegments() }.onFailure { AppLog.w("Home", "segmentos: ${it.message}") }
    }

    /** Segmentos de canales en vivo (categorías visibles con canales), en filas de cinco. */
    private fun fillSegments() {
        val grid = findViewById<LinearLayout>(R.id.grid_segments)
        grid.removeAllViews()
        // Maps each category id to its number of live channels. For example, channels in
        // categories a, a, b give {a=2, b=1}.
        val counts = repo.live.groupingBy { it.categoryId }.eachCount()
        val visible = repo.categories(ContentType.LIVE, this)
        // Keeps the visible categories that have at least one channel, are not adult, and whose
        // name maps to a known segment. Any name whose order is not below SEGMENTS.size is
        // dropped.
        val cats = visible
            .filter { (counts[it.id] ?: 0) > 0 && !repo.isAdultCategory(it.id) }
            // Solo categorías que corresponden a un segmento conocido.
            .filter { ChannelNames.segmentOrder(it.name) < ChannelNames.SEGMENTS.size }

        val inflater = LayoutInflater.from(this)
        // With 12 categories, chunked(5) gives rows of 5, 5 and 2, and the last row gets 3
        // invisible spacers.
        val perRow = 5
        cats.chunked(perRow).forEachIndexed { row, chunk ->
            val rowLayout = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                // Only rows after the first get top padding, which spaces the rows without a gap
                // above the first.
                if (row > 0) setPadding(0, resources.getDimensionPixelSize(R.dimen.sdp8), 0, 0)
            }
            chunk.forEachIndexed { i, cat ->
                val v = inflater.inflate(R.layout.item_segment, rowLayout, false)
                v.findViewById<ImageView>(R.id.seg_icon).apply {
                    setImageResource(Segments.icon(cat.name))
                    // The tint is picked by the overall position in cats. For example, row 1, item
                    // 2 gives tint index 7, so colours continue across rows.
                    setColorFilter(colorOf(this@HomeActivity, Segments.tint(row * perRow + i)))
                }
                v.findViewById<TextView>(R.id.seg_name).text = cat.name
                v.findViewById<TextView>(R.id.seg_count).text = (counts[cat.id] ?: 0).toString()
                // Item compuesto (ícono + nombre): la descripción anuncia el conteo.
                v.contentDescription = "${cat.name}, " +
                    getString(R.string.channels_count, counts[cat.id] ?: 0)
                v.setOnClickListener {
                    // The position is searched in the full visible list, not in the filtered cats,
                    // because settings.liveCategoryPos indexes the list that repo.categories
                    // returns.
                    val pos = visible.indexOfFirst { c -> c.id == cat.id }
                    if (pos >= 0) settings.liveCategoryPos = pos
                    startActivity(Intent(this, LiveActivity::class.java))
                }
                rowLayout.addView(v)
            }
            // Completa la última fila con huecos invisibles para mantener el ancho igual.
            repeat(perRow - chunk.size) {
                // Each spacer has zero width, weight 1 and the same end margin, so the missing
                // cells still take their share of the row's width.
                rowLayout.addView(View(this).apply {
                    layoutParams = LinearLayout.LayoutParams(0, 1, 1f).apply {
                        marginEnd = resources.getDimensionPixelSize(R.dimen.sdp8)
                    }
                })
            }
            grid.addView(rowLayout)
        }
        // The whole segments section is hidden when no category passes the filters.
        findViewById<View>(R.id.sec_segments)
            .show(cats.isNotEmpty())
    }

    /** Llena filas: seguir viéndo (pelis + series), favoritos y recientes. */
    private fun fillRows() {
        // Without an active playlist, none of the rows are rebuilt.
        val p = repo.playlist ?: return
        val db = AppDatabase.get(this)
        val inflater = LayoutInflater.from(this)

        // Seguir viendo: películas a medio ver y después series abiertas recientemente.
        val rowC = findViewById<LinearLayout>(R.id.row_continue)
        rowC.removeAllViews()
        // Resume entries are keyed "movie:<id>". For example, "movie:123" looks up movie "123".
        // The limit of 12 applies before the lookup, so entries for movies missing from the
        // catalog leave fewer than 12 cards.
        db.resumes(p.id, "movie:").take(12).forEach { r ->
            val m = repo.movieById(r.contentKey.substringAfter(':')) ?: return@forEach
            val v = inflater.inflate(R.layout.item_home_vod, rowC, false)
            v.findViewById<TextView>(R.id.txt_name).text = m.name
            v.findViewById<TextView>(R.id.txt_meta).text =
                if (r.durationMs > 0L)
                    // The remaining time is the duration minus the saved position. For example,
                    // 120 min − 30 min shows 90 min.
                    getString(R.string.remaining, TimeFmt.duration(r.durationMs - r.positionMs))
                else ""
            ImageLoader.load(v.findViewById(R.id.image_channel), m.icon, R.drawable.poster_placeholder, 200)
            v.findViewById<ProgressBar>(R.id.progress_watch).apply {
                show(r.durationMs > 0L)
                // Multiplying before dividing in Long keeps the percentage exact. For example, 30
                // min of 120 min gives 25. The bar stays hidden when the duration is unknown (0).
                if (r.durationMs > 0L) progress = (r.positionMs * 100 / r.durationMs).toInt()
            }
            // A click resumes playback directly; a long click opens the movie's info screen
            // instead.
            v.setOnClickListener { MovieInfoActivity.play(this, m) }
            v.setOnLongClickListener {
                startActivity(Intent(this, MovieInfoActivity::class.java)
                    .putExtra("stream_id", m.streamId))
                true
            }
            rowC.addView(v)
        }
        // Recently opened series come after the movies in the same row, with the limit of 8 passed
        // to the database.
        db.recents(p.id, ContentType.SERIES, 8).forEach { id ->
            val s = repo.seriesById(id) ?: return@forEach
            val v = inflater.inflate(R.layout.item_home_vod, rowC, false)
            v.findViewById<TextView>(R.id.txt_name).text = s.name
            v.findViewById<TextView>(R.id.txt_meta).text = getString(R.string.series)
            ImageLoader.load(v.findViewById(R.id.image_channel), s.cover, R.drawable.poster_placeholder, 200)
            v.setOnClickListener {
                startActivity(Intent(this, SeasonActivity::class.java)
                    .putExtra("series_id", s.seriesId))
            }
            rowC.addView(v)
        }
        // Each section is shown only if at least one card was actually added to its row.
        findViewById<View>(R.id.sec_continue).show(rowC.childCount > 0)

        // Favoritos: canales + películas + series.
        val rowF = findViewById<LinearLayout>(R.id.row_fav)
        rowF.removeAllViews()
        // Up to 8 favourites are taken per type (channels, movies, series), so this row holds at
        // most 24 cards.
        db.favorites(p.id, ContentType.LIVE).take(8).forEach { id ->
            val ch = repo.channelById(id) ?: return@forEach
            // Favourite channels go through pinned, so an adult category asks for the PIN before
            // the channel opens.
            rowF.addView(channelCard(inflater, rowF, ch.name, ch.icon, repo.nowPlaying(ch)?.title.orEmpty())
                { pinned(ch.categoryId) { openChannel(ch.streamId) } })
        }
        db.favorites(p.id, ContentType.MOVIE).take(8).forEach { id ->
            val m = repo.movieById(id) ?: return@forEach
            rowF.addView(vodCard(inflater, rowF, m.name, m.icon, m.rating) {
                pinned(m.categoryId) { startActivity(Intent(this, MovieInfoActivity::class.java)
                    .putExtra("stream_id", m.streamId)) }
            })
        }
        db.favorites(p.id, ContentType.SERIES).take(8).forEach { id ->
            val s = repo.seriesById(id) ?: return@forEach
            // rating5 is doubled and shown with one decimal. For example, 4.25 gives "8.5", using
            // the default locale's decimal separator. A zero rating5 falls back to the raw rating
            // string.
            rowF.addView(vodCard(inflater, rowF, s.name, s.cover,
                if (s.rating5 > 0) "%.1f".format(s.rating5 * 2) else s.rating) {
                pinned(s.categoryId) { startActivity(Intent(this, SeriesInfoActivity::class.java)
                    .putExtra("series_id", s.seriesId)) }
            })
        }
        findViewById<View>(R.id.sec_fav).show(rowF.childCount > 0)

        // Recientes
        val rowR = findViewById<LinearLayout>(R.id.row_recent)
        rowR.removeAllViews()
        // Recent channels are limited to 10 and open straight into Live TV.
        db.recents(p.id, ContentType.LIVE, 10).forEach { id ->
            val ch = repo.channelById(id) ?: return@forEach
            rowR.addView(channelCard(inflater, rowR, ch.name, ch.icon, repo.nowPlaying(ch)?.title.orEmpty())
                { openChannel(ch.streamId) })
        }
        findViewById<View>(R.id.sec_recent).show(rowR.childCount > 0)

        // Mensaje de vacío si no hay nada que mostrar.
        findViewById<View>(R.id.empty_home).show(
            rowC.childCount == 0 && rowF.childCount == 0 && rowR.childCount == 0
        )
    }

    /** Refresca el catálogo VOD de YouTube si está vencido y lo aplica al repositorio.
        Si falla, solo se registra el error. */
    private fun refreshYouTubeVod() {
        // When offline, nothing is launched and the repository keeps its current YouTube data.
        if (!SyncManager.connectivity.isOnline()) return
        scope.launch {
            // A failed fetch is logged and yields null, which ends the coroutine before the
            // repository is touched.
            val catalog = runCatching {
                withContext(Dispatchers.IO) {
                    YouTubeVod.refreshIfStale(this@HomeActivity)
                }
            }.onFailure {
                AppLog.w("Home", "youtube vod: ${it.message}")
            }.getOrNull() ?: return@launch
            // The catalog is applied on the main thread after the IO fetch. The views are
            // refreshed only if the activity is still alive.
            repo.applyYouTube(catalog)
            if (!isFinishing && !isDestroyed) {
                fillQuickSubtitles()
                updateHeader()
            }
        }
    }

    /**
     * "En vivo en YouTube": carrusel de tarjetas con miniatura. Sin conexión o con la
     * lista vacía, la sección queda oculta.
     */
    private fun fillYouTube() {
        // When offline, the section is hidden at once. When online, its visibility changes only
        // after a successful fetch; on failure it keeps its previous state.
        if (!SyncManager.connectivity.isOnline()) {
            findViewById<View>(R.id.sec_youtube).show(false); return
        }
        scope.launch {
            val items = runCatching {
                withContext(Dispatchers.IO) { YouTubeLive.liveNow() }
            }.onFailure { AppLog.w("Home", "youtube: ${it.message}") }.getOrNull() ?: return@launch
            // The fetch can outlive the activity, so the views are not touched once it is
            // finishing or destroyed.
            if (isFinishing || isDestroyed) return@launch
            val row = findViewById<LinearLayout>(R.id.row_youtube)
            row.removeAllViews()
            val inf = LayoutInflater.from(this@HomeActivity)
            items.forEach { row.addView(youtubeCard(inf, row, it)) }
            findViewById<View>(R.id.sec_youtube).show(items.isNotEmpty())
        }
    }

    private fun youtubeCard(
        inf: LayoutInflater, parent: ViewGroup,
        item: YouTubeLiveItem,
    ): View = inf.inflate(R.layout.item_home_youtube, parent, false).apply {
        findViewById<TextView>(R.id.txt_name).text = item.name
        findViewById<TextView>(R.id.txt_meta).text = item.title
        // Loads the thumbnail at size 320 with no placeholder (0).
        ImageLoader.load(
            findViewById(R.id.image_channel), item.thumb, 0, 320
        )
        contentDescription = "${item.name}, ${getString(R.string.youtube_live_badge)}: ${item.title}"
        setOnClickListener { YouTubeActivity.open(this@HomeActivity, item) }
    }

    /** Tarjeta de canal para `row_fav`/`row_recent`. [meta] = programa actual (puede ir vacío);
        si el canal trae logo, se quita el tinte del ícono y se carga el logo. */
    private fun channelCard(inf: LayoutInflater, parent: ViewGroup, name: String, icon: String, meta: String, click: () -> Unit): View =
        inf.inflate(R.layout.item_home_live, parent, false).apply {
            findViewById<TextView>(R.id.txt_name).text = name
            findViewById<TextView>(R.id.txt_meta).text =
                if (meta.isNotBlank()) getString(R.string.now_on, meta) else getString(R.string.live_tv)
            findViewById<ImageView>(R.id.image_channel).apply {
                if (icon.isNotBlank()) {
                    // Clearing the tint lets the channel logo show in its own colours. With a
                    // blank icon, the layout's tinted default image stays.
                    imageTintList = null
                    ImageLoader.load(this, icon, R.drawable.icon_live, 128)
                }
            }
            contentDescription = name
            setOnClickListener { click() }
        }

    /**
     * vodCard sits in the companion object, so it can be called without a HomeActivity instance.
     */
    companion object {
        /** Tarjeta de película/serie para `row_fav`. Oculta el badge de puntaje si no hay rating. */
        fun vodCard(inf: LayoutInflater, parent: ViewGroup, name: String, icon: String, rating: String, click: () -> Unit): View =
            inf.inflate(R.layout.item_home_vod, parent, false).apply {
                findViewById<TextView>(R.id.txt_name).text = name
                findViewById<TextView>(R.id.txt_meta).text = ""
                findViewById<TextView>(R.id.txt_badge).apply {
                    // The badge is hidden for a blank rating or "0"; its text is set either way.
                    show(rating.isNotBlank() && rating != "0")
                    text = "★ $rating"
                }
                ImageLoader.load(findViewById(R.id.image_channel), icon, R.drawable.poster_placeholder, 200)
                contentDescription = name
                setOnClickListener { click() }
            }
    }

    /** As in the browse screens, a favourite of an adult or locked category asks for the PIN first. */
    private fun pinned(categoryId: String, go: () -> Unit) {
        // Only adult categories are gated here. A correct PIN runs go; a wrong one shows a toast
        // and nothing opens.
        if (repo.isAdultCategory(categoryId))
            Dialogs.pin(this) { pin -> if (settings.checkPin(pin)) go() else toast(R.string.pin_incorrect) }
        else go()
    }

    /** Abre Live TV posicionado en el canal (para la fila de recientes/favoritos). */
    private fun openChannel(streamId: String) {
        // Stores the channel's category position and stream id in settings before starting Live TV
        // full screen. A channel that is no longer in the catalog does nothing.
        val ch = repo.channelById(streamId) ?: return
        val cats = repo.categories(ContentType.LIVE, this)
        val catIdx = cats.indexOfFirst { c -> c.id == ch.categoryId }
        if (catIdx >= 0) settings.liveCategoryPos = catIdx
        settings.liveChannelId = ch.streamId
        startActivity(Intent(this, LiveActivity::class.java).putExtra("is_full", true))
    }

    /**
     * Runs on every return to Home, so all the rows, the header and the YouTube data reflect any
     * changes made on other screens.
     */
    override fun onResume() {
        super.onResume()
        AppUpdater.checkOnLaunch(this, scope)
        handler.post(clock)
        updateHeader()
        fillRows()
        fillYouTube()
        refreshYouTubeVod()
        findViewById<View>(R.id.txt_offline).show(!SyncManager.connectivity.isOnline())
        // Registered here and removed in onPause, so the offline label only updates while Home is
        // visible.
        SyncManager.connectivity.addListener(connectivityListener)
        // Al volver a Home, pide una sincronización si la política lo indica.
        if (SyncPolicy.shouldCheckOnResume(settings.lastSyncCheck, System.currentTimeMillis()))
            SyncManager.requestSync(SyncManager.Trigger.RESUME)
        // Records the repository data version seen at this resume.
        seenDataVersion = repo.dataVersion
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(clock)
        SyncManager.connectivity.removeListener(connectivityListener)
    }

    /**
     * Shows or hides the offline label from the online flag; the second callback argument is
     * ignored.
     */
    private val connectivityListener = ConnectivityMonitor.Listener { online, _ ->
        findViewById<View>(R.id.txt_offline).show(!online)
    }

    /**
     * Needs an active playlist and a connection; when offline, a toast is shown and nothing
     * starts.
     */
    private fun reload() {
        val p = repo.playlist ?: return
        if (!SyncManager.connectivity.isOnline()) {
            toast(this, R.string.check_internet)
            return
        }
        // Sincronización manual forzada de la lista activa y recarga de la EPG.
        val started = SyncManager.requestSync(SyncManager.Trigger.MANUAL, true, p)
        toast(this, if (started) R.string.sync_requested else R.string.sync_not_needed)
        // Passes true to force the guide reload; failures are swallowed.
        scope.launch { runCatching { repo.loadXmltvIfNeeded(true) } }
    }

    /** Cuenta: datos de la lista, estado, expiración, conexiones y última sincronización. */
    private fun showAccount() {
        val acc = repo.account
        val p = repo.playlist ?: return
        // One sdp1 unit; the padding below is built as multiples of it.
        val dp = resources.getDimensionPixelSize(R.dimen.sdp1)
        val table = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp * 15, dp * 8, dp * 15, dp * 5)
        }
        // Adds one label/value row with two equal-weight columns: the label in the muted colour
        // and the value in bold, aligned to the end.
        fun row(label: Int, value: String?) {
            val r = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, dp * 5, 0, dp * 5) }
            r.addView(TextView(this).apply {
                text = getString(label); setTextColor(colorOf(this@HomeActivity, R.color.on_surface_variant))
                setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.txt_small_font))
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            r.addView(TextView(this).apply {
                text = value; setTextColor(colorOf(this@HomeActivity, R.color.on_surface))
                setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.txt_small_font))
                gravity = Gravity.END; setTypeface(Typeface.DEFAULT_BOLD)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            table.addView(r)
        }
        row(R.string.playlists, p.name)
        if (p.username.isNotEmpty()) row(R.string.username, p.username)
        // ID del dispositivo.
        row(R.string.device_id, deviceId(this))
        if (acc != null) {
            // The account status gets a trial suffix when the account is a trial.
            row(R.string.app_status, acc.status + if (acc.isTrial) " (" + getString(R.string.trial) + ")" else "")
            row(R.string.expire_date, acc.expDate?.let { TimeFmt.epochSecToDate(it) } ?: getString(R.string.unlimited))
            // Shown as active / max connections. For example, "1 / 2".
            row(R.string.active_connections, "${acc.activeConnections} / ${acc.maxConnections}")
            acc.createdAt?.let { row(R.string.created_at, TimeFmt.epochSecToDate(it)) }
        } else row(R.string.playlist_expire_date, "M3U")
        // Última sincronización correcta del catálogo.
        SyncManager.syncState(p.id).let {
            // The last sync time is shown only when a successful sync has been recorded
            // (lastSuccess > 0).
            if (it.lastSuccess > 0L) row(R.string.sync_now, TimeFmt.dateTime(it.lastSuccess))
        }
        // Shows the table in a dialog whose only button, OK, dismisses it.
        Dialogs.custom(this, getString(R.string.account),
            table, listOf(getString(R.string.ok) to { d: Dialog -> d.dismiss() }))
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Back asks for confirmation; confirming calls finishAffinity, which closes this activity
        // and those below it in the same task with the same affinity.
        Dialogs.confirm(this, getString(R.string.exit), getString(R.string.exit_description))
            { finishAffinity() }
    }

    /** Teclas de acceso rápido del control. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events are handled here. MENU and SEARCH are consumed by returning true,
        // and every other key falls through to the default handling.
        if (event.action == KeyEvent.ACTION_DOWN) when (event.keyCode) {
            // MENÚ → Ajustes
            KeyEvent.KEYCODE_MENU -> { startActivity(Intent(this, SettingsActivity::class.java)); return true }
            // SEARCH → Buscar
            KeyEvent.KEYCODE_SEARCH -> { startActivity(Intent(this, SearchActivity::class.java)); return true }
        }
        return super.dispatchKeyEvent(event)
    }
}
