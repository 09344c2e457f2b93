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
import app.normetor.data.model.Series
import app.normetor.data.model.SeriesDetails
import app.normetor.data.remote.ChannelNames
import app.normetor.data.remote.M3uParser
import app.normetor.data.remote.XtreamApi
import app.normetor.data.remote.YouTubeVod
import app.normetor.sync.SyncManager

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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

    suspend fun load(p: Playlist, force: Boolean = false, onProgress: (LoadProgress) -> Unit = {}): Unit =
        withContext(Dispatchers.IO) {
            // The fresh catalog is applied before it is saved. If saving throws, memory already
            // holds the new data.
            val cat = loadFreshCatalog(p, force, onProgress)
            applySnapshot(p, cat)
            SyncManager.saveCatalog(p, cat)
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
        c.account?.let { account = it; applyServerOffset(it) }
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
        val locked = db.hiddenCategories(pid, type)
        val virtuals = listOf(
            Category(CAT_RECENT, ctx.getString(R.string.recently_viewed), type),
            Category(CAT_ALL, ctx.getString(R.string.all), type),
            Category(CAT_FAV, ctx.getString(R.string.favorite), type),
        )
        val serverCats = when (type) {
            ContentType.LIVE -> liveCategories
            ContentType.MOVIE -> movieCategories
            ContentType.SERIES -> seriesCategories
        }.filter { it.id !in locked }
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
        val base2 = if (q == null) base
        else { val fq = ChannelNames.fold(q); base.filter { ChannelNames.fold(it.name).contains(fq) } }
        // 1 sorts by name key, and 2 puts archive channels first. Any other value keeps catalog
        // order. Both sorts are stable, so ties keep catalog order.
        return when (settings.liveSort) {
            1 -> base2.sortedBy { ChannelNames.sortKey(it.name).lowercase() }
            2 -> base2.sortedByDescending { it.tvArchive }
            else -> base2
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
        val base2 = if (q == null) base else base.filter { it.name.contains(q, ignoreCase = true) }
        // "recently viewed" keeps the order recents() returns
        if (categoryId == CAT_RECENT) return base2
        return when (sort) {
            SORT_NUMBER -> base2.sortedBy { it.num }
            SORT_ADDED -> base2.sortedByDescending { it.added }
            SORT_RATING -> base2.sortedByDescending { it.rating }
            SORT_AZ -> base2.sortedBy { it.name.lowercase() }
            SORT_ZA -> base2.sortedByDescending { it.name.lowercase() }
            else -> base2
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
        val base2 = if (q == null) base else base.filter { it.name.contains(q, ignoreCase = true) }
        if (categoryId == CAT_RECENT) return base2
        return when (sort) {
            SORT_NUMBER -> base2.sortedBy { it.num }
            SORT_ADDED -> base2.sortedByDescending { it.lastModified }
            SORT_RATING -> base2.sortedByDescending { it.rating }
            SORT_AZ -> base2.sortedBy { it.name.lowercase() }
            SORT_ZA -> base2.sortedByDescending { it.name.lowercase() }
            else -> base2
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

    suspend fun movieDetails(m: Movie): MovieDetails = withContext(Dispatchers.IO) {
        // M3U playlists and any lookup failure both yield MovieDetails.EMPTY, so callers never see
        // an exception.
        val api = api() ?: return@withContext MovieDetails.EMPTY
        try {
            api.getVodInfo(m.streamId) ?: MovieDetails.EMPTY
        } catch (e: Exception) { MovieDetails.EMPTY }
    }

    suspend fun seriesDetails(s: Series): SeriesDetails = withContext(Dispatchers.IO) {
        val api = api() ?: return@withContext SeriesDetails.EMPTY
        try {
            api.getSeriesInfo(s.seriesId) ?: SeriesDetails.EMPTY
        } catch (e: Exception) { SeriesDetails.EMPTY }
    }

    // ---------------- Stream URLs ----------------

    fun liveUrl(ch: LiveChannel): String {
        // A non-blank direct URL always wins. Otherwise the URL comes from the Xtream API, and an
        // empty string means none could be built.
        if (ch.directUrl.isNotBlank()) return ch.directUrl
        val api = api() ?: return ""
        return api.liveStreamUrl(ch.streamId, settings.liveStreamFormat) ?: ""
    }

    fun movieUrl(m: Movie): String {
        if (m.directUrl.isNotBlank()) return m.directUrl
        val api = api() ?: return ""
        return api.movieStreamUrl(m.streamId, m.containerExtension) ?: ""
    }

    fun episodeUrl(e: Episode): String {
        if (e.directUrl.isNotBlank()) return e.directUrl
        val api = api() ?: return ""
        return api.seriesStreamUrl(e.id, e.containerExtension) ?: ""
    }

    fun catchUpUrl(ch: LiveChannel, program: EpgProgram): String {
        // The length in whole minutes has a floor of 1, e.g. a 90-minute program spans 5_400_000
        // ms and gives 90, while a 30-second one gives 0, raised to 1.
        val durMin = ((program.end - program.start) / 60_000L).toInt().coerceAtLeast(1)
        val api = api() ?: return ""
        return api.catchUpUrl(ch.streamId, program.start, durMin) ?: ""
    }

    // ---------------- EPG ----------------

    /** Loads the provider's short EPG for the single channel, or cached if still fresh. */
    suspend fun shortEpg(ch: LiveChannel): List<EpgProgram> = withContext(Dispatchers.IO) {
        val api = api()
        // An entry is served for 5 minutes after it was fetched. Stale entries stay in the map
        // until they are replaced.
        shortEpgCache[ch.streamId]?.let { (time, list) ->
            if (System.currentTimeMillis() - time < 5 * 60_000L) return@withContext list
        }
        val list = try { api?.getShortEpg(ch.streamId) } catch (e: Exception) { null }
        // Failures and a missing API are not cached, so the next call tries again.
        if (list != null) shortEpgCache[ch.streamId] = System.currentTimeMillis() to list
        list ?: emptyList()
    }

    suspend fun fullEpg(ch: LiveChannel): List<EpgProgram> = withContext(Dispatchers.IO) {
        val api = api() ?: return@withContext emptyList()
        // Errors and non-Xtream playlists both return an empty list.
        try { api.getFullEpg(ch.streamId, settings.epgDays, 100) } catch (e: Exception) { null } ?: emptyList()
    }

    /** Loads XMLTV unless it is already in memory or [force] is set. */
    suspend fun loadXmltvIfNeeded(force: Boolean = false) = withContext(Dispatchers.IO) {
        // Loaded data is kept unless forced. An empty result map counts as not loaded, so it is
        // fetched again next time.
        if (!epgByChannel.isEmpty() && !force) return@withContext
        val url = when {
            // M3U playlists use the EPG URL saved in the snapshot, and Xtream playlists ask the
            // API. An M3U without a URL loads nothing.
            isM3u && m3uEpgUrl.isNotBlank() -> m3uEpgUrl
            !isM3u -> api()?.xmltvUrl() ?: return@withContext
            else -> return@withContext
        }
        // On a fetch failure the existing map is kept.
        val map = try { XmlTv.fetchAndGroup(url) } catch (e: Exception) { return@withContext }
        epgByChannel = map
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
