package app.normetor.data.repo

import android.content.Context

import app.normetor.R
import app.normetor.data.local.AppDatabase
import app.normetor.data.local.CatalogSnapshot
import app.normetor.data.local.Settings
import app.normetor.data.model.AccountInfo
import app.normetor.data.model.Category
import app.normetor.data.model.ContentType
import app.normetor.data.model.EpgProgram
import app.normetor.data.model.Episode
import app.normetor.data.model.LiveChannel
import app.normetor.data.model.Movie
import app.normetor.data.model.MovieDetails
import app.normetor.data.model.Playlist
import app.normetor.data.model.PlaylistType
import app.normetor.data.model.Season
import app.normetor.data.model.Series
import app.normetor.data.model.SeriesDetails
import app.normetor.data.remote.ChannelNames
import app.normetor.data.remote.HttpClientFactory
import app.normetor.data.remote.M3uParser
import app.normetor.data.remote.XmltvParser
import app.normetor.data.remote.XtreamApi
import app.normetor.data.remote.XtreamException
import app.normetor.data.remote.YouTubeVod
import app.normetor.sync.SyncManager
import app.normetor.util.AppLog

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPInputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

/** Holds the active playlist with its in-memory catalogs and EPG. */
object ContentRepository {

    /**
     * Virtual category ids share one namespace with server category ids in channelsIn, moviesIn
     * and seriesIn.
     */
    const val CAT_ALL = "all_id"
    const val CAT_FAV = "fav_id"
    const val CAT_RECENT = "resume_id"
    const val SORT_NUMBER = 0
    const val SORT_ADDED = 1
    const val SORT_RATING = 2
    const val SORT_AZ = 3
    const val SORT_ZA = 4

    /**
     * percent is the share of the load done, reported through load's onProgress.
     */
    class LoadProgress(val step: String, val percent: Int)

    private lateinit var appContext: Context
    private lateinit var db: AppDatabase
    private lateinit var settings: Settings

    /** Playlist currently loaded in memory. */
    @Volatile var playlist: Playlist? = null
        private set

    /** True once a catalog has been applied; false before that or after [clear]. */
    @Volatile var loaded: Boolean = false
        private set

    @Volatile var account: AccountInfo? = null
        private set
    @Volatile var live: List<LiveChannel> = emptyList()
        private set
    @Volatile var movies: List<Movie> = emptyList()
        private set
    @Volatile var series: List<Series> = emptyList()
        private set
    @Volatile var liveCategories: List<Category> = emptyList()
        private set
    @Volatile var movieCategories: List<Category> = emptyList()
        private set
    @Volatile var seriesCategories: List<Category> = emptyList()
        private set

    /** M3U entries of the loaded catalog. */
    @Volatile var m3uEntries: List<M3uParser.Entry> = emptyList()
        private set

    // Playlist's own VOD catalog, before the YouTube catalog is appended.
    @Volatile private var playlistMovies: List<Movie> = emptyList()
    @Volatile private var playlistSeries: List<Series> = emptyList()
    @Volatile private var playlistMovieCategories: List<Category> = emptyList()
    @Volatile private var playlistSeriesCategories: List<Category> = emptyList()

    /**
     * youTube may legitimately be null, so youTubeRead records separately whether the cache was
     * consulted.
     */
    @Volatile private var youTube: YouTubeVod.Catalog? = null
    @Volatile private var youTubeRead: Boolean = false

    /** Short EPG per stream id. */
    private val shortEpgCache = ConcurrentHashMap<String, Pair<Long, List<EpgProgram>>>()

    /** Category ids that are adult by name or locked by the user; rebuilt on every snapshot. */
    val adultCategoryIds: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    /** XMLTV programs by EPG channel id. */
    @Volatile var epgByChannel: Map<String, List<EpgProgram>> = emptyMap()
        private set

    fun init(ctx: Context) {
        appContext = ctx.applicationContext
        db = AppDatabase.get(appContext)
        settings = Settings.get(appContext)
    }

    /** Bumped whenever the catalog data changes. */
    @Volatile var dataVersion: Long = 0L
        private set

    val isM3u: Boolean get() = playlist?.type == PlaylistType.M3U

    /**
     * A new XtreamApi is built on each call. The result is null for M3U playlists or when nothing
     * is loaded.
     */
    fun api(): XtreamApi? = playlist?.takeIf { it.type == PlaylistType.XTREAM }?.let { XtreamApi(it) }

    // ---------------- Load ----------------

    /** True when a saved catalog exists for this playlist. */
    fun hasLocal(p: Playlist): Boolean = SyncManager.snapshots.exists(p.id)

    /** Fills memory from the on-device snapshot; false if there is none. */
    fun loadLocal(p: Playlist): Boolean {
        // noteLoaded is reported only after the snapshot has been applied.
        val c = SyncManager.snapshots.readOrNull(p.id) ?: return false
        applySnapshot(p, c)
        SyncManager.noteLoaded(p.id)
        return true
    }

    /**
     * Offline-first load. Without [force], a local snapshot of the playlist is used when one exists, and a
     * background sync is requested only when it is stale. With [force] and a local snapshot, a blocking
     * sync is run: an expired/disabled account is rethrown, any other provider failure keeps the local
     * snapshot. When no local snapshot exists, a blocking sync is made and its failures propagate.
     * [onProgress] reports progress only on the blocking paths.
     */
    suspend fun load(
        p: Playlist,
        force: Boolean = false,
        onProgress: (LoadProgress) -> Unit = {},
    ): Unit = withContext(Dispatchers.IO) {
        // With force, short-circuiting skips loadLocal here; it runs in the next check instead.
        if (!force && loadLocal(p)) {
            AppLog.i("Repo", "snapshot local da playlist ${p.id} aplicado")
            // The snapshot is already applied, so a stale one is refreshed in the background without
            // blocking.
            if (SyncManager.isStale(p.id)) SyncManager.requestSync(SyncManager.Trigger.STARTUP, playlist = p)
            return@withContext
        }
        // Forced reload with a local snapshot: sync now, but keep the snapshot on transient failures.
        if (force && loadLocal(p)) {
            // An expired/disabled account is rethrown so the caller can react to it.
            val snap = try {
                // Progress is forwarded as the stage name and its percent.
                SyncManager.syncBlocking(p) { onProgress(LoadProgress(it.name, it.percent)) }
            } catch (e: XtreamException) {
                // Only these two messages abort the load; other provider errors keep the snapshot.
                if (e.message == "expired" || e.message == "disabled") throw e
                AppLog.w("Repo", "recarga falhou (${e.message}); mantido o snapshot local da playlist ${p.id}")
                return@withContext
            }
            // The local snapshot is replaced only after a successful sync.
            applySnapshot(p, snap)
            return@withContext
        }
        // No local snapshot: block until the catalog is synced; failures propagate to the caller.
        applySnapshot(p, SyncManager.syncBlocking(p) { onProgress(LoadProgress(it.name, it.percent)) })
    }

    /** Stores the difference between the server clock and the local one. */
    private fun applyServerOffset(a: AccountInfo) {
        val now = a.timestampNow ?: return
        val server = XtreamApi.parseServerTime(a.timeNow, a.timezone) ?: return
        // timestampNow is in seconds and is scaled to milliseconds to match the parsed time, e.g.
        // 1_700_000_000 s and a parsed 1_699_999_998_000 ms give an offset of 2_000 ms. A missing
        // field leaves the previous offset in place.
        serverOffsetMs = now * 1000 - server
    }

    @Volatile var serverOffsetMs: Long = 0
        private set

    /** True when the loaded catalog is marked partial. */
    @Volatile var snapshotPartial = false
        private set

    /** When the active catalog snapshot was saved. */
    @Volatile var snapshotSavedAt: Long = 0L
        private set

    fun applySnapshot(p: Playlist, c: CatalogSnapshot) {
        playlist = p
        // An M3U snapshot has no account, so the previous list's account is dropped too.
        account = c.account
        c.account?.let { applyServerOffset(it) }
        live = c.live
        playlistMovies = c.movies; playlistSeries = c.series
        liveCategories = c.liveCategories
        playlistMovieCategories = c.movieCategories
        playlistSeriesCategories = c.seriesCategories
        // The cached YouTube catalog is read from disk at most once. The flag, not a null check,
        // marks the read, so "nothing cached" is not read again on every snapshot.
        if (!youTubeRead) {
            youTube = YouTubeVod.cached(appContext)
            youTubeRead = true
        }
        // This must run after the playlist* fields are set, or movies and series would combine the
        // new YouTube catalog with the previous playlist's VOD.
        mergeYouTube()
        m3uEntries = c.m3uEntries
        m3uEpgUrl = c.m3uEpgUrl.orEmpty()
        // Cleared and rebuilt in place, so adult ids of the previous playlist never carry over.
        adultCategoryIds.clear()
        (c.liveCategories + c.movieCategories + c.seriesCategories)
            .filter { isAdultName(it.name) }.forEach { adultCategoryIds.add(it.id) }
        // locked categories are treated like adult ones
        ContentType.values().forEach { adultCategoryIds.addAll(db.lockedCategories(p.id, it)) }
        // Drops the previous playlist's EPG. The empty map makes loadXmltvIfNeeded fetch again for
        // the new playlist.
        epgByChannel = emptyMap()
        shortEpgCache.clear()
        snapshotSavedAt = c.savedAt
        snapshotPartial = c.partial
        // Set last, after every catalog field is assigned, so observers of loaded or dataVersion
        // find the new data.
        loaded = true
        dataVersion++
    }

    fun applyYouTube(c: YouTubeVod.Catalog) {
        youTube = c
        youTubeRead = true
        // Without a playlist the catalog is only stored. The next applySnapshot merges it.
        if (playlist == null) return
        mergeYouTube()
        dataVersion++
    }

    /** Appends the YouTube catalog, if any, to the playlist's movies and series. */
    private fun mergeYouTube() {
        val yt = youTube
        movies = playlistMovies + (yt?.movies ?: emptyList())
        series = playlistSeries + (yt?.series ?: emptyList())
        movieCategories = playlistMovieCategories + (yt?.movieCategories ?: emptyList())
        seriesCategories = playlistSeriesCategories + (yt?.seriesCategories ?: emptyList())
    }

    fun youTubeMoviePlot(streamId: String): String? = youTube?.moviePlot(streamId)

    /**
     * Only these fields are reset. Categories, EPG, adult ids and the server offset keep their
     * last values until the next applySnapshot.
     */
    fun clear() {
        playlist = null; account = null
        live = emptyList(); movies = emptyList(); series = emptyList()
        loaded = false
    }

    /** Forgets the stored catalog of [p]. */
    fun invalidateCache(p: Playlist) { SyncManager.forget(p.id) }

    // ---------------- Adult detection ----------------
    fun isAdultName(name: String): Boolean {
        val n = name.lowercase()
        return n.contains("adult") || n.contains("xxx") ||
            n.contains("porn") || n.contains("adulto")
    }
    /**
     * Covers categories whose names look adult and categories the user locked, for the snapshot
     * applied last.
     */
    fun isAdultCategory(id: String): Boolean = id in adultCategoryIds

    // ---------------- Categories ----------------

    /** Virtual + server categories (recents, all, fav first); hidden ones left out. */
    fun categories(type: ContentType, ctx: Context): List<Category> {
        val pid = playlist?.id ?: return emptyList()
        // These are the user's hidden categories. They are dropped from this list only, not from
        // allServerCategories or the CAT_ALL views.
        val hidden = db.hiddenCategories(pid, type)
        val virtuals = listOf(
            Category(CAT_RECENT, ctx.getString(R.string.recently_viewed), type),
            Category(CAT_ALL, ctx.getString(R.string.all), type),
            Category(CAT_FAV, ctx.getString(R.string.favorite), type),
        )
        val serverCats = when (type) {
            ContentType.LIVE -> liveCategories
            ContentType.MOVIE -> movieCategories
            ContentType.SERIES -> seriesCategories
        }.filter { it.id !in hidden }
        return virtuals + serverCats
    }

    /** Server categories without virtual ones, hidden ones included. */
    fun allServerCategories(type: ContentType): List<Category> = when (type) {
        ContentType.LIVE -> liveCategories
        ContentType.MOVIE -> movieCategories
        ContentType.SERIES -> seriesCategories
    }

    /** Count items in a category. */
    fun countIn(category: Category): Int = when (category.type) {
        // Counts with an empty query, so this is the unfiltered size. For CAT_ALL, adult and
        // locked categories are not counted.
        ContentType.LIVE -> channelsIn(category.id, "").size
        ContentType.MOVIE -> moviesIn(category.id, "", SORT_NUMBER).size
        ContentType.SERIES -> seriesIn(category.id, "", SORT_NUMBER).size
    }

    // ---------------- Filtered item views ----------------
    /** Channels of a virtual or server category, filtered by [query] and sorted per settings. */
    fun channelsIn(categoryId: String, query: String): List<LiveChannel> {
        val pid = playlist?.id ?: return emptyList()
        val base = when (categoryId) {
            CAT_RECENT -> {
                val ids = db.recents(pid, ContentType.LIVE)
                // Recents keep their stored order. Ids no longer in the catalog are dropped. If
                // stream ids repeat, the last channel wins.
                val map = live.associateBy { it.streamId }
                ids.mapNotNull { map[it] }
            }
            // Only CAT_ALL hides adult and locked categories. Recents, favorites and an explicit
            // category id still show them.
            CAT_ALL -> live.filter { !isAdultCategory(it.categoryId) }
            CAT_FAV -> {
                val fav = db.favorites(pid, ContentType.LIVE)
                live.filter { it.streamId in fav }
            }
            else -> live.filter { it.categoryId == categoryId }
        }
        val q = query.trim().takeIf { it.isNotEmpty() }
        val filtered = if (q == null) base
        else { val fq = ChannelNames.fold(q); base.filter { ChannelNames.fold(it.name).contains(fq) } }
        // 1 sorts by name, and 2 puts archive channels first. Any other value keeps catalog
        // order. Both sorts are stable, so ties keep catalog order.
        return when (settings.liveSort) {
            1 -> filtered.sortedWith(ChannelNameComparator())
            2 -> filtered.sortedByDescending { it.tvArchive }
            else -> filtered
        }
    }

    /** Find a channel in the live catalog by stream id. */
    fun channelById(id: String): LiveChannel? = live.firstOrNull { it.streamId == id }

    fun searchChannels(query: String, limit: Int = 60): List<LiveChannel> {
        val q = query.trim()
        // Queries shorter than two characters after trimming return nothing rather than the whole
        // catalog.
        if (q.length < 2) return emptyList()
        val fq = ChannelNames.fold(q)
        return live.asSequence()
            .filter { !isAdultCategory(it.categoryId) && ChannelNames.fold(it.name).contains(fq) }
            .take(limit).toList()
    }

    fun moviesIn(categoryId: String, query: String, sort: Int): List<Movie> {
        val pid = playlist?.id ?: return emptyList()
        val base = when (categoryId) {
            CAT_RECENT -> {
                val ids = db.recents(pid, ContentType.MOVIE)
                val map = movies.associateBy { it.streamId }
                ids.mapNotNull { map[it] }
            }
            CAT_ALL -> movies.filter { !isAdultCategory(it.categoryId) }
            CAT_FAV -> {
                val fav = db.favorites(pid, ContentType.MOVIE)
                movies.filter { it.streamId in fav }
            }
            else -> movies.filter { it.categoryId == categoryId }
        }
        val q = query.trim().takeIf { it.isNotEmpty() }
        // Unlike the search functions, this uses a plain case-insensitive match without folding.
        val filtered = if (q == null) base else base.filter { it.name.contains(q, ignoreCase = true) }
        // "recently viewed" keeps the order recents() returns
        if (categoryId == CAT_RECENT) return filtered
        return when (sort) {
            SORT_NUMBER -> filtered.sortedWith(MovieNumComparator())
            SORT_ADDED -> filtered.sortedWith(MovieAddedDescendingComparator())
            SORT_RATING -> filtered.sortedWith(MovieRatingDescendingComparator())
            SORT_AZ -> filtered.sortedWith(MovieNameComparator())
            SORT_ZA -> filtered.sortedWith(MovieNameDescendingComparator())
            else -> filtered
        }
    }

    fun seriesIn(categoryId: String, query: String, sort: Int): List<Series> {
        val pid = playlist?.id ?: return emptyList()
        val base = when (categoryId) {
            CAT_RECENT -> {
                val ids = db.recents(pid, ContentType.SERIES)
                val map = series.associateBy { it.seriesId }
                ids.mapNotNull { map[it] }
            }
            CAT_ALL -> series.filter { !isAdultCategory(it.categoryId) }
            CAT_FAV -> {
                val fav = db.favorites(pid, ContentType.SERIES)
                series.filter { it.seriesId in fav }
            }
            else -> series.filter { it.categoryId == categoryId }
        }
        val q = query.trim().takeIf { it.isNotEmpty() }
        val filtered = if (q == null) base else base.filter { it.name.contains(q, ignoreCase = true) }
        if (categoryId == CAT_RECENT) return filtered
        return when (sort) {
            SORT_NUMBER -> filtered.sortedWith(SeriesNumComparator())
            SORT_ADDED -> filtered.sortedWith(SeriesLastModifiedDescComparator())
            SORT_RATING -> filtered.sortedWith(SeriesRatingDescComparator())
            SORT_AZ -> filtered.sortedWith(SeriesNameComparator())
            SORT_ZA -> filtered.sortedWith(SeriesNameDescComparator())
            else -> filtered
        }
    }

    /** Plain global by-id lookups; null if not in the catalog. */
    fun movieById(id: String): Movie? = movies.firstOrNull { it.streamId == id }
    fun seriesById(id: String): Series? = series.firstOrNull { it.seriesId == id }

    /** Global name search, capped at [limit]; adult categories excluded. */
    fun searchMovies(q: String, limit: Int = 60): List<Movie> {
        val t = q.trim(); if (t.length < 2) return emptyList()
        val fq = ChannelNames.fold(t)
        return movies.asSequence()
            .filter { !isAdultCategory(it.categoryId) && ChannelNames.fold(it.name).contains(fq) }
            .take(limit).toList()
    }
    fun searchSeries(q: String, limit: Int = 60): List<Series> {
        val t = q.trim(); if (t.length < 2) return emptyList()
        val fq = ChannelNames.fold(t)
        return series.asSequence()
            .filter { !isAdultCategory(it.categoryId) && ChannelNames.fold(it.name).contains(fq) }
            .take(limit).toList()
    }

    // ---------------- VOD details ----------------

    /**
     * The provider's details for a movie, or `null` for YouTube entries, when there is no Xtream API, or
     * when the call fails (the failure is logged).
     */
    suspend fun movieDetails(m: Movie): MovieDetails? = withContext(Dispatchers.IO) {
        // YouTube entries have no provider info, so no request is made for them.
        if (YouTubeVod.isYouTube(m.streamId)) return@withContext null
        val xtream = api() ?: return@withContext null
        // Any exception from the call is logged and turned into null.
        runCatching { xtream.movieDetails(m.streamId) }
            .onFailure { AppLog.w("Repo", "vod_info falhou", it) }
            .getOrNull()
    }

    /**
     * YouTube series ids never reach the API or the M3U list; with no YouTube source the series comes
     * back with no seasons.
     */
    suspend fun seriesDetails(s: Series): SeriesDetails = withContext(Dispatchers.IO) {
        if (YouTubeVod.isYouTube(s.seriesId)) {
            return@withContext youTube?.details(s) ?: SeriesDetails(s, emptyList())
        }
        // The API result wins; M3U episodes are grouped only when api() or its seriesDetails returns
        // null.
        api()?.seriesDetails(s.seriesId, s) ?: run {
            // Group by season
            val eps = M3uParser.episodesFor(s, m3uEntries)
            // Seasons come out in ascending number order.
            val bySeason = eps.groupBy { it.season }.toSortedMap().map { (sn, list) ->
                Season(sn, "Temporada $sn", s.cover, "", "", list)
            }
            SeriesDetails(s, bySeason)
        }
    }

    // ---------------- Stream URLs ----------------

    fun liveUrl(ch: LiveChannel): String {
        // A non-blank direct URL always wins. Otherwise the URL comes from the Xtream API, and an
        // empty string means none could be built.
        if (ch.directUrl.isNotBlank()) return ch.directUrl
        val api = api() ?: return ""
        return api.liveStreamUrl(ch.streamId, settings.liveStreamFormat)
    }

    fun movieUrl(m: Movie): String {
        if (m.directUrl.isNotBlank()) return m.directUrl
        val api = api() ?: return ""
        return api.movieStreamUrl(m.streamId, m.containerExtension)
    }

    fun episodeUrl(e: Episode): String {
        if (e.directUrl.isNotBlank()) return e.directUrl
        val api = api() ?: return ""
        return api.seriesStreamUrl(e.id, e.containerExtension)
    }

    fun catchUpUrl(ch: LiveChannel, program: EpgProgram): String {
        // The length in whole minutes has a floor of 1, e.g. a 90-minute program spans 5_400_000
        // ms and gives 90, while a 30-second one gives 0, raised to 1.
        val durMin = ((program.end - program.start) / 60_000L).toInt().coerceAtLeast(1)
        val api = api() ?: return ""
        return api.catchUpUrl(ch.streamId, program.start, durMin)
    }

    // ---------------- EPG ----------------

    /**
     * Short EPG: próximos programas do canal. Usa cache de 5min.
     *
     * Estratégia: tenta primeiro fromXmltv (in-memory), fallback
     * pra API ao vivo se o XMLTV não cobriu o canal.
     */
    suspend fun shortEpg(ch: LiveChannel): List<EpgProgram> = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        // Entries younger than five minutes (300,000 ms) are returned as is, even empty ones.
        shortEpgCache[ch.streamId]?.let { (ts, list) ->
            if (now - ts < 5 * 60_000L) return@withContext list
        }
        // Tentativa 1: XMLTV in-memory
        val fromXmltv = epgByChannel[ch.epgChannelId].orEmpty().filter { it.end > now }.take(10)
        val result = if (fromXmltv.isNotEmpty()) fromXmltv else {
            // Fallback: API ao vivo
            api()?.let { runCatching { it.shortEpg(ch.streamId) }.getOrElse { emptyList() } }
                ?: emptyList()
        }
        // Empty results are cached too, so that channel is not retried for five minutes.
        shortEpgCache[ch.streamId] = now to result
        result
    }

    /**
     * The channel's full programme listing. With an Xtream API it is fetched from the provider; without
     * one, the matching programmes from the loaded XMLTV feed are used. A failed call returns an empty list.
     */
    suspend fun fullEpg(ch: LiveChannel): List<EpgProgram> = withContext(Dispatchers.IO) {
        val xtream = api()
        // A channel whose epgChannelId has no XMLTV entry gets an empty list.
        if (xtream == null) return@withContext epgByChannel[ch.epgChannelId].orEmpty()
        // Any exception from the provider call yields an empty list.
        runCatching { xtream.fullEpg(ch.streamId) }.getOrElse { emptyList() }
    }

    /**
     * Fills epgByChannel unless it is already loaded or force is set. Any failure is only logged and
     * leaves the previous map in place.
     */
    suspend fun loadXmltvIfNeeded(force: Boolean = false): Unit = withContext(Dispatchers.IO) {
        val p = playlist ?: return@withContext
        // A non-empty map means a feed has already been parsed.
        if (!force && epgByChannel.isNotEmpty()) return@withContext
        val url = when (p.type) {
            PlaylistType.M3U -> p.epgUrl.ifBlank { m3uEpgUrl }
            // For Xtream, the feed is fetched only when the list shows EPG.
            PlaylistType.XTREAM -> if (settings.showEpgInList) XtreamApi(p).xmltvUrl() else ""
        }
        if (url.isBlank()) return@withContext
        runCatching {
            val req = Request.Builder().url(url).build()
            HttpClientFactory.client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@use
                val body = resp.body ?: return@use
                val stream = body.byteStream()
                // Gzip is detected by the ".gz" extension or the Content-Type header.
                val input = if (url.endsWith(".gz") || resp.header("Content-Type")?.contains("gzip") == true)
                    GZIPInputStream(stream) else stream
                epgByChannel = XmltvParser.parse(input)
                // Set only after a successful parse.
                settings.lastEpgRefresh = System.currentTimeMillis()
                AppLog.i("Repo", "XMLTV carregado para ${epgByChannel.size} canais")
            }
        }.onFailure { AppLog.w("Repo", "XMLTV falhou", it) }
    }

    @Volatile private var m3uEpgUrl: String = ""

    /** Program airing now from the XMLTV data, else from the short-EPG cache. */
    fun nowPlaying(ch: LiveChannel): EpgProgram? {
        val now = System.currentTimeMillis()
        // XMLTV is keyed by epgChannelId, but the short-EPG cache is keyed by streamId. The cache
        // fallback ignores the 5-minute freshness limit.
        epgByChannel[ch.epgChannelId]?.firstOrNull { it.isNowPlaying(now) }?.let { return it }
        // Fall back to the short-EPG cache.
        return shortEpgCache[ch.streamId]?.second?.firstOrNull { it.isNowPlaying(now) }
    }

    // ---------------- Local state ----------------
    fun isFavorite(type: ContentType, id: String): Boolean {
        val pid = playlist?.id ?: return false
        return db.isFavorite(pid, type, id)
    }

    /** Stream ids favorited for the type under the current playlist. */
    fun favorites(type: ContentType): Set<String> {
        val pid = playlist?.id ?: return emptySet()
        return db.favorites(pid, type)
    }

    fun toggleFavorite(type: ContentType, id: String): Boolean {
        val pid = playlist?.id ?: return false
        return db.toggleFavorite(pid, type, id)
    }
    fun markRecent(type: ContentType, id: String) {
        val pid = playlist?.id ?: return
        db.touchRecent(pid, type, id)
    }

    /** Episodes queued for playback. */
    @Volatile var episodeQueue: List<Episode> = emptyList()
}
