/*
 * Reads an M3U playlist line by line, pairing each #EXTINF header with the next non-comment line
 * as its URL, and takes the EPG address from the #EXTM3U header. Every parse overload ends in the
 * BufferedReader version, which passes the finished entries to classify. classify sorts each entry
 * into live, movie or series using the URL path, an SxxEyy title pattern and the file extension,
 * and registers categories keyed by type and name hash. Series are collapsed to one per base
 * title, so episodesFor must later re-scan the Result.entries list to rebuild a series' episodes.
 */
package app.normetor.data.remote

import app.normetor.data.model.Category
import app.normetor.data.model.ContentType
import app.normetor.data.model.Episode
import app.normetor.data.model.LiveChannel
import app.normetor.data.model.Movie
import app.normetor.data.model.Series

import java.io.BufferedReader
import java.io.InputStream

/**
 * Parser de M3U/M3U8 + classificação.
 */
object M3uParser {

    /** Entrada crua de playlist (antes de virar domínio). */
    data class Entry(
        val title: String,
        val url: String,
        val tvgId: String,
        val tvgName: String,
        val logo: String,
        val group: String,
        val durationSec: Int,
        val catchupDays: Int,
        val extras: Map<String, String>,
    ) : java.io.Serializable

    /** Resultado completo da ingestão. */
    data class Result(
        val entries: List<Entry>,
        val categories: List<Category>,
        val live: List<LiveChannel>,
        val movies: List<Movie>,
        val series: List<Series>,
        val epgUrl: String,
    )

    // ---------- Parsing ----------

    fun parse(stream: InputStream): Result = parse(stream.bufferedReader())
    fun parse(text: String): Result = parse(text.reader().buffered())

    /**
     * Only one header is held at a time. A second #EXTINF replaces an unfinished one, and a URL
     * line with no pending header is dropped.
     */
    fun parse(reader: BufferedReader): Result {
        val entries = ArrayList<Entry>()
        var epgUrl = ""
        var pending: Entry? = null
        var lineNo = 0

        reader.useLines { seq ->
            for (raw in seq) {
                lineNo++
                val line = raw.trim().removePrefix("\uFEFF")
                if (line.isEmpty()) continue
                if (line.startsWith("#EXTM3U")) {
                    // The first key found among url-tvg, x-tvg-url and tvg-url wins. A header
                    // carrying none of them keeps the previous value, so a later #EXTM3U can
                    // override the address but never clear it.
                    epgUrl = attributes(line).let { a ->
                        a["url-tvg"] ?: a["x-tvg-url"] ?: a["tvg-url"] ?: epgUrl
                    }
                    continue
                }
                if (line.startsWith("#EXTINF")) {
                    pending = parseExtInf(line)
                    continue
                }
                // #EXTVLCOPT lines are skipped. #EXTGRP overrides group-title, but only for a
                // header that is already pending.
                if (line.startsWith("#EXTGRP") || line.startsWith("#EXTVLCOPT")) {
                    if (line.startsWith("#EXTGRP")) {
                        pending = pending?.copy(group = line.substringAfter(':').trim())
                    }
                    continue
                }
                // Any other line starting with # is ignored. A trimmed non-comment line is stored
                // verbatim as the URL.
                if (!line.startsWith("#")) {
                    // URL: fecha a entrada pendente.
                    val p = pending
                    if (p != null) {
                        entries.add(p.copy(url = line))
                        pending = null
                    }
                }
            }
        }
        return classify(entries, epgUrl)
    }

    private fun parseExtInf(line: String): Entry {
        // A line without a colon yields an empty body, giving an entry with duration -1 and an
        // empty title.
        val body = line.substringAfter(':', "")
        // body = "<dur> atributos..., Título" — a vírgula separadora é a primeira
        // que NÃO está dentro de aspas.
        val commaIdx = titleComma(body)
        val head = if (commaIdx >= 0) body.substring(0, commaIdx) else body
        // Example: `#EXTINF:-1 tvg-name="A, B",Channel 1` has its split after the closing quote,
        // so head is `-1 tvg-name="A, B"` and title is "Channel 1".
        val title = if (commaIdx >= 0) body.substring(commaIdx + 1).trim() else ""
        // "-1" gives -1, "12.5" truncates to 12, and a head without a leading number gives an
        // empty string and so -1.
        val durationStr = head.trim().takeWhile { it == '-' || it.isDigit() || it == '.' }
        val duration = durationStr.toDoubleOrNull()?.toInt() ?: -1

        // Attributes are read from the head only, so an '=' inside the title adds no keys.
        val a = attributes(head)
        // A blank title falls back to tvg-name; tvgName in turn falls back to the title.
        val name = title.ifBlank { a["tvg-name"] ?: "" }
        return Entry(
            title = name,
            url = "",
            tvgId = a["tvg-id"] ?: "",
            tvgName = a["tvg-name"] ?: title,
            logo = a["tvg-logo"] ?: "",
            group = a["group-title"] ?: "",
            durationSec = duration,
            catchupDays = a["catchup-days"]?.toIntOrNull() ?: 0,
            extras = a,
        )
    }

    /** Posição da vírgula-título: primeira vírgula fora de aspas. */
    private fun titleComma(s: String): Int {
        var inQuote = false
        for (i in s.indices) {
            val c = s[i]
            // Only double quotes toggle the quoted state.
            if (c == '"') inQuote = !inQuote
            else if (c == ',' && !inQuote) return i
        }
        // With no unquoted comma, the whole body becomes head and the title stays empty.
        return -1
    }

    /** Extrai pares chave/valor de uma região de atributos. */
    fun attributes(s: String): Map<String, String> {
        val m = HashMap<String, String>()
        for (match in attrRegex.findAll(s)) {
            // Keys are lowercased so TVG-ID matches the lowercase lookups. A repeated key
            // overwrites the earlier value.
            val key = match.groupValues[1].lowercase()
            // Group 3 holds a double-quoted value, group 4 a single-quoted one and group 5 a bare
            // one. An empty group falls through to the next, ending in "".
            val value = match.groupValues[3].ifEmpty { match.groupValues[4].ifEmpty { match.groupValues[5] } }
            m[key] = value
        }
        return m
    }

    /**
     * A key of word characters or hyphens, optional spaces around '=', then a value in double
     * quotes, in single quotes, or a bare run without whitespace or quotes.
     */
    private val attrRegex = Regex("""([\w-]+)\s*=\s*("([^"]*)"|'([^']*)'|([^\s"']+))""")

    // ---------- Classificação (URL + grupo + título) ----------

    fun typeOf(e: Entry): ContentType {
        val u = e.url.lowercase()
        val path = u.substringBefore('?')
        // Checks run in order: URL path segment, then SxxEyy in the title, then video extension,
        // else live. For example, "Show S01E02" at ".../x.ts" becomes SERIES.
        return when {
            "/series/" in path -> ContentType.SERIES
            "/movie/" in path -> ContentType.MOVIE
            "/live/" in path -> ContentType.LIVE
            seriesRegex.containsMatchIn(e.title) -> ContentType.SERIES
            path.substringAfterLast('.', "") in VIDEO_EXT -> ContentType.MOVIE
            else -> ContentType.LIVE
        }
    }

    private fun classify(entries: List<Entry>, epgUrl: String): Result {
        val live = ArrayList<LiveChannel>()
        val movies = ArrayList<Movie>()
        val seriesMap = LinkedHashMap<String, Series>()
        val categories = LinkedHashMap<String, Category>()
        var idCounter = 0

        for (e in entries) {
            // The counter advances for every entry of any type, so streamId and num are 1-based
            // positions in entries.
            idCounter++
            val type = typeOf(e)
            when (type) {
                // Live categories also receive the title so ChannelNames.segmentFor can derive
                // them.
                ContentType.LIVE -> live.add(
                    LiveChannel(
                        streamId = "$idCounter",
                        num = idCounter,
                        name = ChannelNames.cleanName(e.title),
                        icon = e.logo,
                        categoryId = categoryId(categories, e.group, type, e.title),
                        epgChannelId = e.tvgId,
                        tvArchive = e.catchupDays > 0,
                        tvArchiveDuration = e.catchupDays,
                        directUrl = e.url,
                    ),
                )
                // The extension is the text after the last dot cut to four characters: "a.mkv"
                // gives "mkv", and "x.mp4?t" gives "mp4?".
                ContentType.MOVIE -> movies.add(
                    Movie(
                        streamId = "$idCounter",
                        num = idCounter,
                        name = e.title,
                        icon = e.logo,
                        categoryId = categoryId(categories, e.group, type),
                        directUrl = e.url,
                        containerExtension = e.url.substringAfterLast('.', "").take(4),
                        tmdbId = "",
                        rating = "",
                        added = 0,
                    ),
                )
                ContentType.SERIES -> {
                    // The base is the text before the first SxxEyy: "Show S01E02" gives "Show".
                    // Lowercasing the key merges case variants.
                    val base = seriesRegex.split(e.title).first().trim()
                    val key = base.lowercase()
                    // a mesma série aparece em vários episódios; mantém-se a primeira entrada
                    seriesMap.getOrPut(key) {
                        // This lambda runs only for a series' first episode, so its category, num,
                        // cover and name come from that entry. A blank base, as in a title
                        // starting with S01E01, falls back to the full title.
                        Series(
                            seriesId = key.hashCode().toString(),
                            num = idCounter,
                            name = base.ifBlank { e.title },
                            cover = e.logo,
                            categoryId = categoryId(categories, e.group, type),
                            plot = "",
                            cast = "",
                            director = "",
                            genre = "",
                            releaseDate = "",
                            rating = "",
                            rating5 = 0.0,
                            lastModified = 0,
                            youtubeTrailer = "",
                            backdrop = emptyList(),
                        )
                    }
                }
            }
        }

        // sortedBy is stable, so categories with equal keys keep insertion order. Every non-live
        // category gets key 0, so where they fall among live ones depends on segmentOrder.
        val cats = categories.values.sortedBy {
            // ordem só importa para LIVE; demais mantêm inserção
            if (it.type == ContentType.LIVE) ChannelNames.segmentOrder(it.name) else 0
        }
        // The returned entries carry their URLs and keep the same order that episodesFor relies
        // on.
        return Result(entries, cats, live, movies, seriesMap.values.toList(), epgUrl)
    }

    private fun categoryId(
        categories: LinkedHashMap<String, Category>,
        group: String,
        type: ContentType,
        title: String = "",
    ): String {
        // LIVE: categoria vem do segmento derivado do nome, quando houver.
        // Filmes/séries mantêm o grupo limpo.
        val name = if (type == ContentType.LIVE) {
            // When segmentFor gives null, the cleaned group or "Sem categoria" is used instead.
            ChannelNames.segmentFor(title, group)
                ?: ChannelNames.cleanName(group.ifBlank { "Sem categoria" })
        } else {
            ChannelNames.cleanName(group.ifBlank { "Sem categoria" })
        }
        // The id is the lowercased type plus the hash of the lowercased name, so "Action" and
        // "ACTION" share one category. The first casing seen becomes its name.
        val id = "${type.name.lowercase()}:${name.lowercase().hashCode()}"
        categories.getOrPut(id) {
            Category(id = id, name = name, type = type)
        }
        return id
    }

    /** Agrupa episódios de uma mesma série lendo temporada/episódio do título. */
    fun episodesFor(series: Series, entries: List<Entry>): List<Episode> {
        // Counts matched episodes. Entries typed as series by a /series/ URL but with no SxxEyy
        // get season 1 and the episode number found + 1.
        var found = 0
        // id is idx + 1, the same 1-based position classify used for streamId when given the same
        // list.
        return entries.mapIndexedNotNull { idx, e ->
            if (typeOf(e) != ContentType.SERIES) return@mapIndexedNotNull null
            val base = seriesRegex.split(e.title).first().trim()
            // Matching is case-insensitive against series.name, using the same base extraction as
            // classify.
            if (!base.equals(series.name, ignoreCase = true)) return@mapIndexedNotNull null
            val m = seriesRegex.find(e.title)
            val season = m?.groupValues?.get(1)?.toIntOrNull() ?: 1
            val ep = m?.groupValues?.get(2)?.toIntOrNull() ?: (found + 1)
            found++
            Episode(
                id = "${idx + 1}", episodeNum = ep, season = season, title = e.title,
                containerExtension = e.url.substringAfterLast('.', "").take(4), plot = "",
                durationSecs = 0, duration = "", image = e.logo, releaseDate = "", rating = "",
                directUrl = e.url,
            )
        }.sortedWith(compareBy({ it.season }, { it.episodeNum }))
    }

    /**
     * Case-insensitive match of S with 1–3 digits, optional spaces, then E with 1–4 digits, so "S2
     * E10" gives season 2, episode 10. The \b stops "XS01E02" from matching.
     */
    private val seriesRegex = Regex("""(?i)\bS(\d{1,3})\s*E(\d{1,4})""")
    /**
     * Compared against the lowercased path, so "MP4" matches too.
     */
    private val VIDEO_EXT = setOf("mp4", "mkv", "avi", "mov", "wmv", "flv", "m4v", "mpg", "mpeg", "webm")
}
