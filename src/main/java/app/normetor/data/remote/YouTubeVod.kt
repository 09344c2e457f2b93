/*
 * Turns a downloaded JSON catalog of YouTube channels into the app's movie and series models, and
 * keeps a copy of that JSON in app storage. `refreshIfStale` fetches the JSON at most once every
 * 15 minutes and sends the stored ETag so an unchanged catalog costs only a 304. When the content
 * is new and non-empty, it writes the JSON to disk and returns it. `parse` builds a `Catalog` from
 * that text. `cached` rebuilds one from the stored copy. `Catalog` holds the episode and synopsis
 * maps privately and serves them through `details` and `moviePlot`.
 */
package app.normetor.data.remote

import android.content.Context

import app.normetor.data.model.Category
import app.normetor.data.model.ContentType
import app.normetor.data.model.Episode
import app.normetor.data.model.Movie
import app.normetor.data.model.Season
import app.normetor.data.model.Series
import app.normetor.data.model.SeriesDetails
import app.normetor.util.AppLog

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.io.File
import java.io.IOException
import java.util.Calendar
import java.util.Locale

import okhttp3.Request

/**
 * Catálogo de vídeos do YouTube baixado do servidor: canais viram
 * categorias, vídeos viram filmes (área "Filmes") ou episódios de uma
 * série (uma temporada por ano).
 *
 * IDs usam o prefixo `yt:`; a URL real de cada vídeo é `youtube:<id>`.
 */
object YouTubeVod {

    /** Prefixo dos IDs do catálogo. */
    const val PREFIX = "yt:"

    /** Prefixo da URL dos episódios/filmes. */
    const val SCHEME = "youtube:"

    /**
     * Name of the stored catalog copy; the same name with `.etag` and `.tmp` suffixes gives the
     * sibling files used by `refreshIfStale`.
     */
    private const val FILE = "youtube-vod.json"
    /**
     * 15 × 60,000 = 900,000 ms between network checks.
     */
    private const val CHECK_MS = 15 * 60_000L

    /** ID válido do YouTube: 11 caracteres de [A-Za-z0-9_-]. */
    private val VIDEO_ID = Regex("[\\w-]{11}")

    /**
     * Result of `parse`; every ID in it already carries `PREFIX`, so lookups must use prefixed
     * IDs.
     */
    class Catalog(
        val movieCategories: List<Category>,
        val movies: List<Movie>,
        val seriesCategories: List<Category>,
        val series: List<Series>,
        /** seriesId prefixado yt: → episódios. */
        private val episodes: Map<String, List<Episode>>,
        /** streamId prefixado yt: → sinopse gerada do filme. */
        private val movieInfo: Map<String, String>,
    ) {
        // Categories are not counted; `parse` only creates a category for a channel with at least
        // one valid video.
        val isEmpty: Boolean get() = movies.isEmpty() && series.isEmpty()

        /** Temporadas por ano, da mais recente para a mais antiga. */
        fun details(s: Series): SeriesDetails {
            // Episodes are grouped by their `season` (the upload year) and sorted newest year
            // first, e.g. 2021, 2019, 2018; within a season the channel's list order is kept.
            val seasons = episodes[s.seriesId].orEmpty()
                .groupBy { it.season }
                .toSortedMap(compareByDescending { it })
                .map { (year, eps) ->
                    Season(
                        number = year,
                        name = year.toString(),
                        cover = s.cover,
                        airDate = "",
                        overview = "",
                        episodes = eps,
                    )
                }
            return SeriesDetails(s, seasons)
        }

        // Null for series episodes and for any ID that did not come from a "Filmes" channel.
        fun moviePlot(streamId: String): String? = movieInfo[streamId]
    }

    fun isYouTube(id: String): Boolean = id.startsWith(PREFIX)

    /** Id do vídeo numa URL `youtube:<id>`; nulo se a URL for de outro protocolo. */
    fun videoId(url: String): String? {
        // Any other protocol yields null, so callers can use this to tell YouTube entries from
        // ordinary streams.
        if (!url.startsWith(SCHEME)) return null
        val id = url.removePrefix(SCHEME)
        // `matches` needs the whole rest of the URL to be exactly 11 ID characters, so trailing
        // text also gives null.
        return id.takeIf { VIDEO_ID.matches(it) }
    }

    // ══════ Persistência (JSON cru em filesDir) ══════

    /** Última cópia gravada, mesmo fora da hora da checagem. */
    fun cached(ctx: Context): Catalog? = runCatching {
        // A missing or unreadable file becomes null, and so does a stored catalog that parses with
        // no videos.
        val f = File(ctx.filesDir, FILE)
        if (f.exists()) f.readText() else null
    }.getOrNull()?.let { parse(it) }?.takeIf { !it.isEmpty }

    /**
     * Shared across threads and kept only in memory, so the first call after process start always
     * goes to the network.
     */
    @Volatile private var lastCheck = 0L

    /**
     * Baixa o catálogo se a última checagem tem mais de 15 min, usando o
     * ETag salvo para evitar baixar de novo o mesmo conteúdo. Catálogo
     * vazio não substitui o cache anterior.
     *
     * @return catálogo novo, ou null se nada mudou.
     */
    fun refreshIfStale(ctx: Context): Catalog? {
        val now = System.currentTimeMillis()
        if (now - lastCheck < CHECK_MS) return null
        // Set before the request, so a failed download also waits the full interval before the
        // next try.
        lastCheck = now
        val file = File(ctx.filesDir, FILE)
        val etagFile = File(ctx.filesDir, "$FILE.etag")
        val req = Request.Builder()
            .url("https://vod-catalog.example/lista/youtube-vod.json")
            .header("Cache-Control", "no-cache")
        // The ETag is only sent when the cached body exists; otherwise a 304 would leave nothing
        // on disk to use.
        if (file.exists()) {
            runCatching { etagFile.readText() }.getOrNull()
                ?.takeIf { it.isNotBlank() }
                ?.let { req.header("If-None-Match", it) }
        }
        // `use` closes the response. The `return null` inside the lambda returns from
        // `refreshIfStale` itself.
        val (etag, body) = HttpClientFactory.client.newCall(req.build()).execute().use { r ->
            if (r.code == 304) return null
            // Non-2xx answers other than 304 propagate as an exception to the caller; network
            // errors from `execute` do too.
            if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
            r.header("ETag") to (r.body?.string() ?: "")
        }
        val cat = parse(body)
        // Mantém o anterior se o JSON novo não trouxe vídeos nenhum.
        if (cat.isEmpty) {
            AppLog.w("YouTubeVod", "catálogo vazio; mantido o anterior")
            return null
        }
        // Grava num temporário e troca, para não deixar o cache pela metade.
        val tmp = File(ctx.filesDir, "$FILE.tmp")
        tmp.writeText(body)
        // If the rename over the existing file fails, the old file is deleted and the rename
        // retried.
        if (!tmp.renameTo(file)) {
            file.delete()
            tmp.renameTo(file)
        }
        // A response without an ETag stores a blank file, which the blank check above then skips.
        runCatching { etagFile.writeText(etag ?: "") }
        return cat
    }

    // ══════ Parse ══════

    private class Video(val id: String, val title: String, val date: Long, val duration: Int)

    fun parse(json: String): Catalog {
        val movieCatsMap = LinkedHashMap<String, Category>()
        val seriesCats = LinkedHashMap<String, Category>()
        val movies = ArrayList<Movie>()
        val series = ArrayList<Series>()
        val episodes = HashMap<String, List<Episode>>()
        val movieInfo = HashMap<String, String>()

        /**
         * Any failure stops parsing but keeps the channels already collected. A missing `canais`
         * array or bad root therefore yields an empty catalog.
         */
        runCatching {
            val canais = JsonParser.parseString(json).asJsonObject.getAsJsonArray("canais")
            for (el in canais) {
                if (!el.isJsonObject) continue
                val c = el.asJsonObject
                // Channels without an ID are skipped, since the ID forms the series ID.
                val channelId = c.str("id").takeUnless { it.isBlank() } ?: continue
                val chName = c.str("nome")
                val group = c.str("categoria").ifBlank { "YouTube" }
                // Entries that are not objects or fail `video()` are dropped; a channel left with
                // no videos is skipped entirely.
                val videos = c.getAsJsonArray("videos")?.mapNotNull { v ->
                    if (v.isJsonObject) v.asJsonObject.video() else null
                }.orEmpty()
                if (videos.isEmpty()) continue

                // Only the exact value "Filmes" selects movies; any other or missing `area` makes
                // the channel a series.
                if (c.str("area") == "Filmes") {
                    // Filmes: agrupados pelo campo "categoria" do canal.
                    val cat = movieCatsMap.getOrPut(group) {
                        Category("${PREFIX}filmes:$group", group, ContentType.MOVIE)
                    }
                    videos.forEach { v ->
                        val streamId = PREFIX + v.id
                        // `num` is the 1-based position across all movie channels, not within one
                        // channel.
                        movies += Movie(
                            streamId = streamId,
                            num = movies.size + 1,
                            name = v.title,
                            icon = thumb(v.id),
                            categoryId = cat.id,
                            containerExtension = "",
                            rating = "",
                            added = v.date,
                            directUrl = SCHEME + v.id,
                        )
                        // E.g. a channel named "Canal" and a duration of 3725 give "Filme completo
                        // do canal Canal no YouTube · 1h02"; with no duration only the first part
                        // remains.
                        movieInfo[streamId] = listOfNotNull(
                            "Filme completo do canal $chName no YouTube",
                            v.duration.takeIf { it > 0 }?.let { length(it) },
                        ).joinToString(" · ")
                    }
                } else {
                    // Séries: cada vídeo vira um episódio no ano em que saiu.
                    val cat = seriesCats.getOrPut(group) {
                        Category("${PREFIX}series:$group", group, ContentType.SERIES)
                    }
                    val seriesId = PREFIX + channelId
                    // A blank value or "Livre" becomes null, which selects the "Classificação
                    // livre." text below.
                    val rating = c.str("classificacao").ifBlank { null }?.takeIf { it != "Livre" }
                    // `capa` wins; otherwise the first video's thumbnail, which also always serves
                    // as the backdrop.
                    series += Series(
                        seriesId = seriesId,
                        num = series.size + 1,
                        name = chName,
                        cover = c.str("capa").ifBlank { thumb(videos[0].id) },
                        categoryId = cat.id,
                        plot = "Vídeos completos do canal $chName no YouTube (${videos.size}). " +
                            if (rating != null) "Classificação: $rating anos." else "Classificação livre.",
                        cast = "",
                        director = "",
                        genre = group,
                        releaseDate = "",
                        rating = "",
                        rating5 = 0.0,
                        lastModified = videos.maxOf { it.date },
                        youtubeTrailer = "",
                        backdrop = listOf(thumb(videos[0].id)),
                    )
                    // One calendar is reused for every video of the channel and uses the device's
                    // default time zone.
                    val cal = Calendar.getInstance()
                    episodes[seriesId] = videos.mapIndexed { i, v ->
                        cal.timeInMillis = v.date * 1000L
                        val year = cal.get(Calendar.YEAR)
                        // `episodeNum` counts through the whole channel list, so numbering does
                        // not restart in each yearly season.
                        Episode(
                            id = PREFIX + v.id,
                            episodeNum = i + 1,
                            season = year,
                            title = v.title,
                            plot = "",
                            rating = "",
                            durationSecs = v.duration,
                            duration = if (v.duration > 0) length(v.duration) else "",
                            image = thumb(v.id),
                            containerExtension = "",
                            releaseDate = "",
                            directUrl = SCHEME + v.id,
                        )
                    }
                }
            }
        }.onFailure { AppLog.w("YouTubeVod", "catálogo inválido: ${it.message}") }

        /**
         * Category maps keep insertion order, so categories appear in the order their first
         * channel appears in the JSON.
         */
        return Catalog(
            movieCategories = movieCatsMap.values.toList(),
            movies = movies,
            seriesCategories = seriesCats.values.toList(),
            series = series,
            episodes = episodes,
            movieInfo = movieInfo,
        )
    }

    /**
     * Missing keys, nulls, objects and arrays all read as "", so callers only have to handle blank
     * strings.
     */
    private fun JsonObject.str(k: String): String =
        get(k)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()

    private fun JsonObject.video(): Video? {
        // A video needs a valid 11-character ID and a non-blank title. A bad `data` or `duracao`
        // only becomes 0.
        val id = str("id").takeIf { VIDEO_ID.matches(it) } ?: return null
        val title = str("titulo").ifBlank { return null }
        return Video(
            id = id,
            title = title,
            date = str("data").toLongOrNull() ?: 0L,
            duration = str("duracao").toIntOrNull() ?: 0,
        )
    }

    /**
     * Thumbnail URL from YouTube's public image host for the given video ID.
     */
    private fun thumb(id: String): String = "https://i.ytimg.com/vi/$id/hqdefault.jpg"

    /**
     * Hours and zero-padded minutes from an hour up, plain minutes below: 3725 → "1h02", 300 → "5
     * min", 59 → "0 min".
     */
    private fun length(secs: Int): String {
        val h = secs / 3600
        val m = (secs % 3600) / 60
        return if (h > 0) "%dh%02d".format(Locale.ROOT, h, m) else "$m min"
    }
}
