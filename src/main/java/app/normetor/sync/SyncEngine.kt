/*
 * Builds an updated catalog snapshot for a playlist from remote data, going to the M3U path when
 * the playlist type is M3U and to the Xtream path otherwise. The Xtream path logs in first, then
 * fetches six sections one after another. Each section is hashed, and a section whose hash matches
 * and that has cached items keeps those items. A section that fails or comes back empty falls back
 * to the previous items. The M3U path downloads a single body, uses the tag and hash to skip work
 * when nothing changed, and never accepts an empty list. Both paths report progress through the
 * callback and return an Outcome.
 */
package app.normetor.sync

import app.normetor.data.local.CatalogSnapshot
import app.normetor.data.local.CatalogSnapshotStore
import app.normetor.data.model.AccountInfo
import app.normetor.data.model.ContentType
import app.normetor.data.model.Playlist
import app.normetor.data.model.PlaylistType
import app.normetor.data.remote.M3uParser
import app.normetor.data.remote.XtreamApi
import app.normetor.data.remote.XtreamException
import app.normetor.util.AppLog

/**
 * Motor de sincronização: recebe a fonte remota via [Fetcher], decide por
 * hash de seção o que foi alterado, aplica a [SyncPolicy] de segurança (nunca
 * substituir por vazio) e devolve o snapshot completo atualizado. Funciona
 * para Xtream e M3U.
 */
class SyncEngine(private val fetcher: Fetcher) {

    /** Resultado bruto de uma fonte: corpo + tag de cache. */
    data class Raw(val body: String, val tag: String? = null)

    /** Abstração da fonte remota. */
    interface Fetcher {
        fun login(p: Playlist): AccountInfo
        fun categories(p: Playlist, type: ContentType): Raw
        fun live(p: Playlist): Raw
        fun movies(p: Playlist): Raw
        fun series(p: Playlist): Raw
        /** Conteúdo M3U; [knownTag] é a tag da última versão conhecida. */
        fun m3u(p: Playlist, knownTag: String?): Raw
    }

    /**
     * The partial flag is true exactly when errors is non-empty, and only the Xtream path can set
     * it. The remoteTag is always null on the Xtream path. On the M3U path it is the tag the
     * fetcher returned.
     */
    class Outcome(
        val snapshot: CatalogSnapshot,
        val changed: Boolean,
        val partial: Boolean,
        val errors: List<String>,
        val remoteTag: String?
    )

    class ProgressStep(val name: String, val percent: Int)

    fun sync(
        p: Playlist,
        previous: CatalogSnapshot?,
        onProgress: (ProgressStep) -> Unit = {}
    ): Outcome {
        return if (p.type == PlaylistType.M3U) syncM3u(p, previous, onProgress)
        else syncXtream(p, previous, onProgress)
    }

    // ---------- Xtream ----------

    private fun syncXtream(
        p: Playlist,
        prev: CatalogSnapshot?,
        onProgress: (ProgressStep) -> Unit
    ): Outcome {
        // Login is not wrapped in retry, so any exception from it, or from the status checks
        // below, propagates before any section is fetched.
        onProgress(ProgressStep("auth", 5))
        // Falha de autenticação/rede aqui aborta o sync sem tocar no cache.
        val account = fetcher.login(p)
        // Status checks ignore case, so "EXPIRED" also throws "expired", and both "Disabled" and
        // "Banned" throw "disabled".
        if (account.status.equals("Expired", true)) throw XtreamException("expired")
        if (account.status.equals("Disabled", true) || account.status.equals("Banned", true))
            throw XtreamException("disabled")

        // The map is a mutable copy, so updating hashes never changes prev. Sections that are
        // skipped or fail keep their old hash.
        val hashes = HashMap(prev?.sectionHashes ?: emptyMap())
        val errors = mutableListOf<String>()
        // With no previous snapshot, the result counts as changed even if every section falls back
        // to an empty list.
        var changed = prev == null
        val api = XtreamApi(p)

        // The steps run in this order: report progress, fetch with up to three attempts, hash,
        // reuse the cached items if unchanged, parse, apply the policy, and only then record the
        // hash. A body that fails parsing or is rejected leaves its hash unrecorded, so the same
        // body is handled again on the next sync. For example, with 500 cached movies and a body
        // that parses to 0, acceptSection(0, 500) is false, so the 500 are kept and an error is
        // added.
        fun <T> section(
            name: String, pct: Int,
            previousItems: List<T>,
            fetch: () -> Raw,
            parse: (String) -> List<T>
        ): List<T> {
            onProgress(ProgressStep(name, pct))
            val raw = try {
                retry { fetch() }
            } catch (e: Exception) {
                errors += "$name: ${e.message}"
                return previousItems // falha de seção preserva a do cache
            }
            val hash = CatalogSnapshotStore.sha256(raw.body)
            // An empty cached section is parsed again even when the hash matches, so an earlier
            // empty result cannot stick.
            if (prev != null && hashes[name] == hash && previousItems.isNotEmpty()) {
                return previousItems // inalterado
            }
            val parsed = try {
                parse(raw.body)
            } catch (e: Exception) {
                errors += "$name: resposta inválida (${e.message})"
                return previousItems
            }
            if (!SyncPolicy.acceptSection(parsed.size, previousItems.size)) {
                errors += "$name: resposta vazia rejeitada"
                return previousItems
            }
            hashes[name] = hash
            changed = true
            return parsed
        }

        val liveCats = section("live_categories", 12, prev?.liveCategories ?: emptyList(),
            { fetcher.categories(p, ContentType.LIVE) }) { api.parseCategories(it, ContentType.LIVE) }
        val movieCats = section("movie_categories", 18, prev?.movieCategories ?: emptyList(),
            { fetcher.categories(p, ContentType.MOVIE) }) { api.parseCategories(it, ContentType.MOVIE) }
        val seriesCats = section("series_categories", 24, prev?.seriesCategories ?: emptyList(),
            { fetcher.categories(p, ContentType.SERIES) }) { api.parseCategories(it, ContentType.SERIES) }
        val liveItems = section("live", 40, prev?.live ?: emptyList(),
            { fetcher.live(p) }) { api.parseLiveStreams(it) }
        val movies = section("movies", 65, prev?.movies ?: emptyList(),
            { fetcher.movies(p) }) { api.parseMovies(it) }
        val series = section("series", 88, prev?.series ?: emptyList(),
            { fetcher.series(p) }) { api.parseSeries(it) }

        onProgress(ProgressStep("done", 100))

        // The check for a fatal failure looks only at live, movies and series. Categories do not
        // matter, and a previous snapshot always avoids the throw.
        val partial = errors.isNotEmpty()
        // Se TUDO falhou e não há nada reutilizável, isso é erro fatal.
        if (partial && prev == null && liveItems.isEmpty() && movies.isEmpty() && series.isEmpty()) {
            throw XtreamException(errors.joinToString("; "))
        }
        val snapshot = CatalogSnapshot(
            savedAt = System.currentTimeMillis(),
            account = account,
            liveCategories = liveCats, movieCategories = movieCats, seriesCategories = seriesCats,
            live = liveItems, movies = movies, series = series,
            m3uEntries = emptyList(),
            sectionHashes = hashes, partial = partial
        )
        // Uma seção que RECUPEROU (estava parcial e agora não tem erro) também é
        // uma mudança real, mesmo que o hash coincida.
        val recovered = prev != null && prev.partial && !partial
        return Outcome(snapshot, changed || recovered, partial, errors, null)
    }

    // ---------- M3U ----------

    private fun syncM3u(
        p: Playlist,
        prev: CatalogSnapshot?,
        onProgress: (ProgressStep) -> Unit
    ): Outcome {
        onProgress(ProgressStep("download", 10))
        // The tag is stored in the same sectionHashes map under "m3u_tag", next to the body hash
        // under "m3u".
        val knownTag = prev?.sectionHashes?.get("m3u_tag")
        // Unlike the Xtream sections, a download failure after three attempts is not caught here
        // and reaches the caller.
        val raw = retry { fetcher.m3u(p, knownTag) }
        // Sem alteração remota: corpo vazio + tag igual → aproveita o cache.
        if (raw.body.isEmpty() && prev != null && raw.tag != null && raw.tag == knownTag) {
            return Outcome(prev.copy(savedAt = System.currentTimeMillis()), false, false, emptyList(), raw.tag)
        }
        val hash = CatalogSnapshotStore.sha256(raw.body)
        // A body identical to the last one is not parsed again unless the cached snapshot is
        // empty; only savedAt is refreshed.
        if (prev != null && prev.sectionHashes["m3u"] == hash && !prev.isEmpty) {
            return Outcome(prev.copy(savedAt = System.currentTimeMillis()), false, false, emptyList(), raw.tag)
        }
        onProgress(ProgressStep("parse", 60))
        val result = M3uParser.parse(raw.body)
        // Nunca substituir por lista vazia.
        if (result.entries.isEmpty()) {
            // In both cases the method throws rather than returning prev, so the caller must keep
            // its own cache.
            if (prev != null && !prev.isEmpty) throw XtreamException("lista M3U vazia rejeitada; mantida a anterior")
            throw XtreamException("A lista M3U está vazia ou é inválida")
        }
        onProgress(ProgressStep("done", 100))
        // The new map holds only the M3U keys, so any Xtream section hashes from prev are dropped.
        val hashes = HashMap<String, String>().apply {
            put("m3u", hash)
            raw.tag?.let { put("m3u_tag", it) }
        }
        return Outcome(
            CatalogSnapshot(
                savedAt = System.currentTimeMillis(),
                account = null,
                liveCategories = result.categories.filter { it.type == ContentType.LIVE },
                movieCategories = result.categories.filter { it.type == ContentType.MOVIE },
                seriesCategories = result.categories.filter { it.type == ContentType.SERIES },
                live = result.live, movies = result.movies, series = result.series,
                m3uEntries = result.entries,
                m3uEpgUrl = p.epgUrl.ifBlank { result.epgUrl }.ifBlank { null },
                sectionHashes = hashes
            ), true, false, emptyList(), raw.tag
        )
    }

    // ---------- utilidades ----------

    /** Retentativa imediata para falhas transitórias de rede. */
    private fun <T> retry(times: Int = 2, op: () -> T): T {
        // With the default times = 2, op runs up to 3 times. The return inside repeat exits retry
        // on the first success, and the last exception is rethrown after the final failure.
        // IllegalStateException is thrown only when times is negative, because then no attempt
        // runs.
        var last: Exception? = null
        repeat(times + 1) { attempt ->
            try { return op() } catch (e: Exception) {
                last = e
                AppLog.w("Sync", "tentativa ${attempt + 1} falhou: ${e.message}")
            }
        }
        throw last ?: IllegalStateException()
    }

    companion object {
        /**
         * Returns the category list stored for the given ContentType, with one list per type.
         */
        fun categoriesOf(snap: CatalogSnapshot, type: ContentType) = when (type) {
            ContentType.LIVE -> snap.liveCategories
            ContentType.MOVIE -> snap.movieCategories
            ContentType.SERIES -> snap.seriesCategories
        }
    }
}
