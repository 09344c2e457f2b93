/*
 * Wraps one playlist's server for the Xtream-style player API, building request and playback URLs
 * and turning JSON replies into the app's model objects. Every JSON call goes through api() to
 * build the URL, then getText() for the body, then getObject() or objectsOf() for parsing, and
 * finally a parse* mapper. The raw* and parse* pairs let a caller fetch a body once and parse it
 * separately. All network calls block on OkHttp's execute(), and failures surface as
 * XtreamException.
 */
package app.normetor.data.remote

import app.normetor.data.model.AccountInfo
import app.normetor.data.model.Category
import app.normetor.data.model.ContentType
import app.normetor.data.model.EpgProgram
import app.normetor.data.model.Episode
import app.normetor.data.model.LiveChannel
import app.normetor.data.model.Movie
import app.normetor.data.model.MovieDetails
import app.normetor.data.model.Playlist
import app.normetor.data.model.Season
import app.normetor.data.model.Series
import app.normetor.data.model.SeriesDetails
import app.normetor.data.remote.Json.arr
import app.normetor.data.remote.Json.bool
import app.normetor.data.remote.Json.double
import app.normetor.data.remote.Json.int
import app.normetor.data.remote.Json.long
import app.normetor.data.remote.Json.obj
import app.normetor.data.remote.Json.str
import app.normetor.data.remote.Json.strList
import app.normetor.util.AppLog

import com.google.gson.JsonObject

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Cliente da API Xtream Codes (`player_api.php` + endpoints de stream).
 * Todas as chamadas são bloqueantes e devem rodar fora da Main thread.
 */
class XtreamApi(
    private val playlist: Playlist,
    private val client: OkHttpClient = HttpClientFactory.client
) {
    /**
     * The base URL is parsed once when the object is built, so a malformed playlist URL makes the
     * constructor throw rather than failing later on each call.
     */
    private val base: HttpUrl =
        (playlist.baseUrl.toHttpUrlOrNull()
            ?: throw XtreamException("URL do servidor inválida: ${playlist.baseUrl}"))

    /**
     * Adds the credentials, then the optional action, then extra parameters, as query parameters.
     * HttpUrl's builder encodes each value, unlike the stream URLs below, which are joined as
     * plain strings.
     */
    private fun api(action: String?, vararg params: Pair<String, String>): HttpUrl {
        val b = base.newBuilder()
            .addPathSegment("player_api.php")
            .addQueryParameter("username", playlist.username)
            .addQueryParameter("password", playlist.password)
        // A null action produces the bare player_api.php call, which login() uses to read account
        // and server info.
        if (action != null) b.addQueryParameter("action", action)
        // Parameters are appended in argument order, and repeating a key adds a second value
        // rather than replacing the first.
        for ((k, v) in params) b.addQueryParameter(k, v)
        return b.build()
    }

    // ── URLs de stream ───────────────────────────────────────────────────

    fun liveStreamUrl(streamId: String, extension: String = "m3u8"): String =
        "${playlist.baseUrl}/live/${playlist.username}/${playlist.password}/$streamId.$extension"

    /**
     * A blank extension falls back to mp4, so a movie without a container_extension still gets a
     * playable-looking path.
     */
    fun movieStreamUrl(streamId: String, extension: String): String =
        "${playlist.baseUrl}/movie/${playlist.username}/${playlist.password}/$streamId.${extension.ifBlank { "mp4" }}"

    fun seriesStreamUrl(episodeId: String, extension: String): String =
        "${playlist.baseUrl}/series/${playlist.username}/${playlist.password}/$episodeId.${extension.ifBlank { "mp4" }}"

    /** URL de catch-up (timeshift). */
    fun catchUpUrl(streamId: String, startEpochMs: Long, durationMin: Int): String {
        // No time zone is set on this formatter, so the start time is rendered in the device's
        // default zone.
        val fmt = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US)
        val start = fmt.format(Date(startEpochMs))
        // A duration of zero or less is raised to 1 minute, so the path never carries a 0 or
        // negative length.
        return "${playlist.baseUrl}/timeshift/${playlist.username}/${playlist.password}/" +
            "${durationMin.coerceAtLeast(1)}/$start/$streamId.ts"
    }

    /** URL do guia XMLTV completo. */
    fun xmltvUrl(): String =
        "${playlist.baseUrl}/xmltv.php?username=${playlist.username}&password=${playlist.password}"

    // ── Respostas JSON cruas ─────────────────────────────────────────────

    fun rawCategories(type: ContentType): String = getText(
        api(
            when (type) {
                // This `when` has no else branch, so adding a ContentType value breaks compilation
                // until it gets an action here.
                ContentType.LIVE -> "get_live_categories"
                ContentType.MOVIE -> "get_vod_categories"
                ContentType.SERIES -> "get_series_categories"
            }
        )
    )

    /**
     * These return the unparsed body, so a caller can store it and parse it later with the
     * matching parse* method.
     */
    fun rawLiveStreams(): String = getText(api("get_live_streams"))
    fun rawMovies(): String = getText(api("get_vod_streams"))
    fun rawSeries(): String = getText(api("get_series"))

    /**
     * Shared by every JSON call. It logs the URL through AppLog.redact, throws on any non-2xx
     * status, and returns the whole body as one string.
     */
    private fun getText(url: HttpUrl): String {
        AppLog.d("Xtream", "GET ${AppLog.redact(url.toString())}")
        val req = Request.Builder().url(url).build()
        // `use` closes the response on both the return and the throw paths, so the connection goes
        // back to the pool either way.
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw XtreamException("HTTP ${resp.code} em ${AppLog.redact(url.toString())}")
            // A response with no body is reported as an error instead of being treated as an empty
            // string.
            return resp.body?.string() ?: throw XtreamException("Resposta vazia")
        }
    }

    /**
     * Abre um stream da URL. O chamador deve fechar o InputStream.
     */
    @Throws(IOException::class)
    fun openStream(url: String): java.io.InputStream {
        // Unlike getText, this takes any URL string and does not close the response on success.
        // Ownership of the response passes to the caller through the returned stream.
        val req = Request.Builder().url(url).build()
        val resp = client.newCall(req).execute()
        if (!resp.isSuccessful) {
            // On an HTTP error the response is closed before throwing, because no stream is handed
            // back for the caller to close.
            resp.close(); throw XtreamException("HTTP ${resp.code}")
        }
        return resp.body?.byteStream() ?: throw XtreamException("Resposta vazia")
    }

    /**
     * Any parse failure, including one raised inside getText, is rethrown as
     * XtreamException("Resposta não é JSON válido") with the original exception as its cause.
     */
    private fun getObject(url: HttpUrl): JsonObject {
        val e = try {
            Json.parse(getText(url))
        } catch (t: Exception) {
            throw XtreamException("Resposta não é JSON válido", t)
        }
        // A reply that is valid JSON but is an array or a primitive is rejected, because callers
        // read named fields from the root.
        if (!e.isJsonObject) throw XtreamException("Resposta inesperada do servidor")
        return e.asJsonObject
    }

    private fun getObjects(url: HttpUrl): List<JsonObject> = objectsOf(getText(url))

    /**
     * Parses a list endpoint body into its object elements, with Json.elementsOf deciding how the
     * top-level element is turned into items.
     */
    private fun objectsOf(body: String): List<JsonObject> {
        val e = try {
            Json.parse(body)
        } catch (t: Exception) {
            throw XtreamException("Resposta não é JSON válido", t)
        }
        // Elements that are not JSON objects are dropped silently rather than causing an error.
        return Json.elementsOf(e).mapNotNull { el -> if (el.isJsonObject) el.asJsonObject else null }
    }

    // ── Autenticação ─────────────────────────────────────────────────────

    fun login(): AccountInfo {
        // Missing user_info means the server did not accept the request as an account query, so
        // login fails outright.
        val root = getObject(api(null))
        val user = root.obj("user_info")
            ?: throw XtreamException("Credenciais inválidas ou servidor incompatível")
        // A missing server_info is replaced by an empty object, so the server fields below fall
        // back to their defaults.
        val server = root.obj("server_info") ?: JsonObject()
        // Auth defaults to true, so a reply without an auth field is treated as authenticated.
        val auth = user.bool("auth", true)
        // The default status follows auth: "Active" when it is true and "Disabled" when it is
        // false.
        val status = user.str("status", if (auth) "Active" else "Disabled")
        // Login fails only when auth is false and the status is blank. A disabled account with a
        // non-blank status is returned so the caller can show that status.
        if (!auth && status.isBlank()) throw XtreamException("Credenciais inválidas")
        return AccountInfo(
            username = user.str("username", playlist.username),
            status = status,
            expDate = user.long("exp_date", 0).takeIf { it > 0 },
            isTrial = user.bool("is_trial"),
            activeConnections = user.int("active_cons"),
            maxConnections = user.int("max_connections"),
            createdAt = user.long("created_at", 0).takeIf { it > 0 },
            allowedOutputFormats = user.strList("allowed_output_formats"),
            serverUrl = server.str("url"),
            serverPort = server.str("port"),
            httpsPort = server.str("https_port"),
            serverProtocol = server.str("server_protocol"),
            timezone = server.str("timezone"),
            timestampNow = server.long("timestamp_now", 0).takeIf { it > 0 },
            timeNow = server.str("time_now")
        )
    }

    // ── Catálogo ─────────────────────────────────────────────────────────

    fun categories(type: ContentType): List<Category> = parseCategories(rawCategories(type), type)

    /**
     * Categories whose id is blank are removed after mapping, and parentId defaults to "0" when
     * the field is absent.
     */
    fun parseCategories(body: String, type: ContentType): List<Category> =
        objectsOf(body).map {
            Category(
                id = it.str("category_id"),
                name = ChannelNames.cleanName(it.str("category_name"), false),
                type = type,
                parentId = it.str("parent_id", "0")
            )
        }.filter { it.id.isNotBlank() }

    fun liveStreams(): List<LiveChannel> = parseLiveStreams(rawLiveStreams())

    /**
     * Each object becomes a LiveChannel, and entries with a blank stream_id are dropped because no
     * stream URL can be built without one.
     */
    fun parseLiveStreams(body: String): List<LiveChannel> =
        objectsOf(body).map {
            LiveChannel(
                streamId = it.str("stream_id"),
                num = it.int("num"),
                name = ChannelNames.cleanName(it.str("name"), false),
                icon = it.str("stream_icon"),
                categoryId = it.str("category_id"),
                epgChannelId = it.str("epg_channel_id"),
                tvArchive = it.bool("tv_archive"),
                tvArchiveDuration = it.int("tv_archive_duration"),
                directSource = it.str("direct_source")
            )
        }.filter { it.streamId.isNotBlank() }

    fun movies(): List<Movie> = parseMovies(rawMovies())

    /**
     * containerExtension defaults to "mp4" here, and that value later feeds movieStreamUrl.
     */
    fun parseMovies(body: String): List<Movie> =
        objectsOf(body).map {
            Movie(
                streamId = it.str("stream_id"),
                num = it.int("num"),
                name = ChannelNames.cleanName(it.str("name"), false),
                icon = it.str("stream_icon"),
                categoryId = it.str("category_id"),
                rating = it.str("rating"),
                containerExtension = it.str("container_extension", "mp4"),
                added = it.long("added"),
                tmdbId = it.str("tmdb_id")
            )
        }.filter { it.streamId.isNotBlank() }

    fun series(): List<Series> = parseSeries(rawSeries())

    /**
     * Maps through the private object-level overload and drops entries with a blank seriesId.
     */
    fun parseSeries(body: String): List<Series> =
        objectsOf(body).map { parseSeries(it) }.filter { it.seriesId.isNotBlank() }

    /**
     * Shared by the catalog list and seriesDetails. The release date is read from "releaseDate"
     * first and from "release_date" only when the first is blank.
     */
    private fun parseSeries(o: JsonObject): Series =
        Series(
            seriesId = o.str("series_id"),
            num = o.int("num"),
            name = o.str("name"),
            cover = o.str("cover"),
            categoryId = o.str("category_id"),
            plot = o.str("plot"),
            cast = o.str("cast"),
            director = o.str("director"),
            genre = o.str("genre"),
            releaseDate = o.str("releaseDate").ifBlank { o.str("release_date") },
            rating = o.str("rating"),
            rating5 = o.double("rating_5based"),
            lastModified = o.long("last_modified"),
            youtubeTrailer = o.str("youtube_trailer"),
            backdrop = o.strList("backdrop_path"),
            tmdbId = o.str("tmdb")
        )

    // ── Detalhes ─────────────────────────────────────────────────────────

    /** Ficha técnica do filme (plot, elenco, capa, duração). */
    fun movieDetails(streamId: String): MovieDetails {
        // Each text field tries a primary key and then an alternative key whenever the first is
        // blank. For example, an empty "plot" falls back to "description".
        val root = getObject(api("get_vod_info", "vod_id" to streamId))
        // A missing info or movie_data block becomes an empty object, so every field falls back to
        // its default instead of failing.
        val info = root.obj("info") ?: JsonObject()
        val data = root.obj("movie_data") ?: JsonObject()
        return MovieDetails(
            streamId = data.str("stream_id", streamId),
            name = data.str("name").ifBlank { info.str("name") },
            plot = info.str("plot").ifBlank { info.str("description") },
            cast = info.str("cast").ifBlank { info.str("actors") },
            director = info.str("director"),
            genre = info.str("genre"),
            releaseDate = info.str("releasedate").ifBlank { info.str("release_date") },
            rating = info.str("rating"),
            duration = info.str("duration"),
            durationSecs = info.int("duration_secs"),
            youtubeTrailer = info.str("youtube_trailer"),
            cover = info.str("movie_image").ifBlank { info.str("cover_big") },
            backdrop = info.strList("backdrop_path"),
            containerExtension = data.str("container_extension", "mp4"),
            tmdbId = info.str("tmdb_id")
        )
    }

    /** Detalhes da série: metadados + temporadas/episódios. */
    fun seriesDetails(seriesId: String, fallback: Series? = null): SeriesDetails {
        // The detail reply nests the series metadata under "info" and the episodes under
        // "episodes".
        val root = getObject(api("get_series_info", "series_id" to seriesId))
        val infoObj = root.obj("info") ?: JsonObject()
        // The id is injected when absent so that the seriesId parsed from info always matches the
        // requested one.
        if (!infoObj.has("series_id")) infoObj.addProperty("series_id", seriesId)
        val parsed = parseSeries(infoObj)
        // If the parsed name is blank and a fallback was passed, the fallback is used unchanged.
        // Otherwise the parsed info is kept, taking the fallback's categoryId when a fallback
        // exists.
        val info = fallback?.takeIf { parsed.name.isBlank() } ?: parsed.copy(
            categoryId = fallback?.categoryId ?: parsed.categoryId
        )

        // Nomes de temporada, da lista "seasons".
        val seasonMeta = root.arr("seasons").mapNotNull { (it as? JsonObject) }
            .associateBy { it.int("season_number", -1) }

        // Seasons are collected from "episodes", so a season listed only under "seasons" with no
        // episode group produces no Season.
        val seasons = mutableListOf<Season>()
        val episodesEl = root.get("episodes")
        if (episodesEl != null && !episodesEl.isJsonNull) {
            // "episodes" vem como objeto { "1": [...], "2": [...] } ou array de temporadas.
            val groups: List<Pair<String, List<JsonObject>>> = when {
                // In the object form, each key is treated as a season number. For example, key "2"
                // with three episode objects becomes group ("2", 3 episodes).
                episodesEl.isJsonObject -> episodesEl.asJsonObject.entrySet().map { (k, v) ->
                    k to Json.elementsOf(v).mapNotNull { (it as? JsonObject) }
                }
                // In the array form, the position gives the season number, so index 0 becomes "1".
                episodesEl.isJsonArray -> episodesEl.asJsonArray.mapIndexed { i, v ->
                    (i + 1).toString() to Json.elementsOf(v).mapNotNull { (it as? JsonObject) }
                }
                else -> emptyList()
            }
            for ((key, eps) in groups) {
                // A key that is not numeric falls back to the first episode's "season" field, and
                // then to 0. For example, key "S1" whose first episode has season 3 becomes season
                // 3.
                val number = key.toIntOrNull()
                    ?: eps.firstOrNull()?.int("season", 0) ?: 0
                // Each episode's season defaults to the group number. Episodes with a blank id are
                // dropped, and the rest are ordered by episode_num.
                val episodes = eps.map { e ->
                    val ei = e.obj("info") ?: JsonObject()
                    Episode(
                        id = e.str("id"),
                        episodeNum = e.int("episode_num"),
                        season = e.int("season", number),
                        title = e.str("title"),
                        containerExtension = e.str("container_extension", "mp4"),
                        plot = ei.str("plot"),
                        durationSecs = ei.int("duration_secs"),
                        duration = ei.str("duration"),
                        image = ei.str("movie_image"),
                        releaseDate = ei.str("releasedate").ifBlank { ei.str("air_date") },
                        rating = ei.str("rating")
                    )
                }.filter { it.id.isNotBlank() }.sortedBy { it.episodeNum }
                // Metadata is matched by number. Entries without a season_number are keyed under
                // -1, and if two entries share a number, associateBy keeps the last one.
                val meta = seasonMeta[number]
                seasons += Season(
                    number = number,
                    name = meta?.str("name")?.takeIf { it.isNotBlank() } ?: "Temporada $number",
                    cover = meta?.str("cover") ?: "",
                    overview = meta?.str("overview") ?: "",
                    airDate = meta?.str("air_date") ?: "",
                    episodes = episodes
                )
            }
        }
        // Sorting is needed because object keys keep the server's order, which can be, for
        // example, "10" before "2".
        return SeriesDetails(info, seasons.sortedBy { it.number })
    }

    // ── EPG ──────────────────────────────────────────────────────────────

    fun shortEpg(streamId: String, limit: Int = 10): List<EpgProgram> =
        parseEpgListing(getObject(api("get_short_epg", "stream_id" to streamId, "limit" to limit.toString())), streamId)

    /**
     * Uses the same listing parser as shortEpg, just with a different action and no limit.
     */
    fun fullEpg(streamId: String): List<EpgProgram> =
        parseEpgListing(getObject(api("get_simple_data_table", "stream_id" to streamId)), streamId)

    /**
     * Timestamps arrive in seconds and are multiplied by 1000 to get epoch ms. A listing with
     * start 100 and stop 100 gives end equal to start, so the filter drops it.
     */
    private fun parseEpgListing(root: JsonObject, streamId: String): List<EpgProgram> =
        root.arr("epg_listings").mapNotNull { it as? JsonObject }.map {
            // When channel_id is blank, the requested streamId is used as the channel id.
            EpgProgram(
                channelId = it.str("channel_id").ifBlank { streamId },
                title = decodeB64(it.str("title")),
                description = decodeB64(it.str("description")),
                start = it.long("start_timestamp") * 1000,
                end = it.long("stop_timestamp") * 1000,
                hasArchive = it.bool("has_archive")
            )
        }.filter { it.end > it.start }

    /**
     * These helpers need no instance, so they can be called without a playlist.
     */
    companion object {
        /** Decodifica texto em Base64; se falhar, devolve o texto original. */
        fun decodeB64(s: String): String = try {
            // Blank input is returned as-is. The decoded bytes are read with the platform default
            // charset.
            if (s.isBlank()) s else String(android.util.Base64.decode(s, android.util.Base64.DEFAULT))
        } catch (_: Exception) {
            s
        }

        /** Converte a hora local do servidor ("yyyy-MM-dd HH:mm:ss") em epoch ms. */
        fun parseServerTime(s: String, tz: String): Long? = try {
            // A new formatter is created per call because SimpleDateFormat is not thread-safe.
            val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            f.timeZone = try {
                // A blank zone id becomes UTC. For an id it does not recognise,
                // TimeZone.getTimeZone returns GMT rather than throwing.
                TimeZone.getTimeZone(tz.ifBlank { "UTC" })
            } catch (_: Exception) {
                TimeZone.getTimeZone("UTC")
            }
            // Text that does not match the pattern throws ParseException, which the outer catch
            // turns into null.
            f.parse(s)?.time
        } catch (_: Exception) {
            null
        }
    }
}
