/*
 * Provider stand-in: a small IPTV provider on the JDK's own HTTP server (com.sun.net.httpserver),
 * bound to 127.0.0.1. It answers the Xtream Codes API (player_api.php, xmltv.php, get.php) and
 * plain M3U lists, computing every answer from the catalog data file (stubs/provider/catalog.json)
 * and the request. Tests start it; `StartApp` starts it beside the app; main() runs it alone:
 *   java ... provider.ProviderServerKt [port] [catalog.json]
 */
package provider

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Paths: `/player_api.php`, `/xmltv.php`, `/get.php?type=m3u_plus` (all with username/password),
 * `/lista.m3u` (the first account's M3U, no credentials in its own URL), `/epg.xml` (its XMLTV),
 * `/vazia.m3u` (a list with no entries), stream paths `/live|movie|series|timeshift/…` (a small
 * body) and `/img/<name>.png` (a small picture).
 * Test controls: [failing] holds actions (e.g. "get_vod_streams") or paths (e.g. "/lista.m3u")
 * answered with HTTP 500, [emptied] actions answered with an empty list; [requests] logs each
 * request as "path?query -> code".
 */
class ProviderServer(
    port: Int = 0,
    catalogFile: File = File(System.getProperty("provider.catalog") ?: "stubs/provider/catalog.json"),
) : AutoCloseable {

    private val catalog: JsonObject = JsonParser.parseString(catalogFile.readText()).asJsonObject
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val gson = GsonBuilder().disableHtmlEscaping().create()

    val failing: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val emptied: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val requests: MutableList<String> = CopyOnWriteArrayList()

    /** Base URL, e.g. http://127.0.0.1:41234 (no trailing slash). */
    val url: String get() = "http://127.0.0.1:${server.address.port}"
    val port: Int get() = server.address.port

    init {
        server.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (t: Throwable) {
                send(ex, 500, "text/plain", (t.toString()).toByteArray())
            } finally {
                ex.close()
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    // ---------- catalog ----------

    private fun arr(key: String): List<JsonObject> = catalog.getAsJsonArray(key).map { it.asJsonObject }
    private fun JsonObject.s(key: String): String = get(key)?.takeIf { !it.isJsonNull }?.asString ?: ""
    private fun JsonObject.i(key: String): Int = s(key).toIntOrNull() ?: 0
    private val tz: TimeZone = TimeZone.getTimeZone(catalog.getAsJsonObject("server").s("timezone"))
    private val startedSec = System.currentTimeMillis() / 1000

    private class Account(val user: String, val pass: String, val status: String, val exp: Long, val maxCons: Int)

    private fun account(q: Map<String, String>): Account? = arr("accounts").map {
        /**
         * A real provider reports exp_date as a fixed time. Here it is counted from server start:
         * exp_days 30 gives startedSec + 2,592,000, and a negative exp_days makes the account
         * Expired from the first request on.
         */
        val exp = startedSec + it.i("exp_days") * 86_400L
        val status = if (exp < System.currentTimeMillis() / 1000) "Expired" else it.s("status")
        Account(it.s("username"), it.s("password"), status, exp, it.i("max_connections"))
    }.firstOrNull { it.user == q["username"] && it.pass == q["password"] }

    private fun firstActive(): Account = account(arr("accounts").first().let {
        mapOf("username" to it.s("username"), "password" to it.s("password"))
    })!!

    private fun img(name: String) = "$url/img/${enc(name)}.png"

    // ---------- EPG: one-hour programmes from 24 h before to 24 h after the current hour ----------

    private class Prog(val channel: JsonObject, val start: Long, val stop: Long, val title: String, val desc: String)

    private fun programmes(ch: JsonObject, now: Long = System.currentTimeMillis()): List<Prog> {
        val shows = ch.getAsJsonArray("shows").map { it.asJsonArray }
        val hour = now / 3_600_000L
        return (hour - 24 until hour + 24).map { h ->
            val show = shows[((h + ch.i("id")) % shows.size).toInt()]
            Prog(ch, h * 3_600_000L, (h + 1) * 3_600_000L, show[0].asString, show[1].asString)
        }
    }

    private fun hasArchive(p: Prog, now: Long = System.currentTimeMillis()): Boolean {
        val days = p.channel.i("archive_days")
        return days > 0 && p.stop <= now && p.start >= now - days * 86_400_000L
    }

    private fun epgJson(p: Prog, now: Long): JsonObject {
        val b64 = { s: String -> Base64.getEncoder().encodeToString(s.toByteArray()) }
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = tz }
        return obj(
            "id" to "${p.channel.s("id")}${p.start / 1000}", "epg_id" to p.channel.s("epg_id"),
            "title" to b64(p.title), "lang" to "pt", "description" to b64(p.desc),
            "start" to fmt.format(Date(p.start)), "end" to fmt.format(Date(p.stop)),
            "channel_id" to p.channel.s("epg_id"),
            "start_timestamp" to "${p.start / 1000}", "stop_timestamp" to "${p.stop / 1000}",
            "now_playing" to if (now in p.start until p.stop) 1 else 0,
            "has_archive" to if (hasArchive(p, now)) 1 else 0,
        )
    }

    private fun xmltv(): String {
        val fmt = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = tz }
        val sb = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"provider\">\n")
        val live = arr("live")
        for (ch in live) sb.append("  <channel id=\"${xmlEscape(ch.s("epg_id"))}\"><display-name>${xmlEscape(ch.s("name"))}</display-name>" +
            "<icon src=\"${xmlEscape(img(ch.s("name")))}\"/></channel>\n")
        for (ch in live) for (p in programmes(ch)) {
            val catchup = if (ch.i("archive_days") > 0) " catchup-id=\"${ch.s("id")}-${p.start / 1000}\"" else ""
            sb.append("  <programme start=\"${fmt.format(Date(p.start))}\" stop=\"${fmt.format(Date(p.stop))}\" " +
                "channel=\"${xmlEscape(ch.s("epg_id"))}\"$catchup><title lang=\"pt\">${xmlEscape(p.title)}</title>" +
                "<desc lang=\"pt\">${xmlEscape(p.desc)}</desc></programme>\n")
        }
        return sb.append("</tv>\n").toString()
    }

    // ---------- M3U ----------

    private fun m3u(a: Account, epgUrl: String): String {
        val base = "$url/%s/${a.user}/${a.pass}/%s"
        val sb = StringBuilder("#EXTM3U url-tvg=\"$epgUrl\" x-tvg-url=\"$epgUrl\"\n")
        fun entry(attrs: String, title: String, streamUrl: String) =
            sb.append("#EXTINF:-1 $attrs,$title\n$streamUrl\n")
        val cat = { key: String, id: String -> arr(key).firstOrNull { it.s("id") == id }?.s("name") ?: "" }
        for (ch in arr("live")) {
            val days = ch.i("archive_days")
            entry("tvg-id=\"${ch.s("epg_id")}\" tvg-name=\"${ch.s("name")}\" tvg-logo=\"${img(ch.s("name"))}\" " +
                "group-title=\"${cat("live_categories", ch.s("category"))}\"" +
                (if (days > 0) " catchup=\"default\" catchup-days=\"$days\"" else ""),
                ch.s("name"), base.format("live", "${ch.s("id")}.ts"))
        }
        for (m in arr("movies")) entry("tvg-id=\"\" tvg-name=\"${m.s("name")}\" tvg-logo=\"${img(m.s("name"))}\" " +
            "group-title=\"${cat("vod_categories", m.s("category"))}\"", m.s("name"),
            base.format("movie", "${m.s("id")}.${m.s("ext")}"))
        for (s in arr("series")) for ((sn, ep, id) in episodes(s)) {
            val title = "%s S%02d E%02d".format(s.s("name"), sn, ep)
            entry("tvg-id=\"\" tvg-name=\"$title\" tvg-logo=\"${img(s.s("name"))}\" " +
                "group-title=\"${cat("series_categories", s.s("category"))}\"", title, base.format("series", "$id.mp4"))
        }
        return sb.toString()
    }

    /** (season, episode, episode id) of a series; the id is series id + season + 2-digit episode. */
    private fun episodes(s: JsonObject): List<Triple<Int, Int, String>> =
        s.getAsJsonArray("seasons").map { it.asJsonObject }.flatMap { season ->
            val n = season.i("number")
            season.getAsJsonArray("episodes").mapIndexed { i, _ -> Triple(n, i + 1, "%s%d%02d".format(s.s("id"), n, i + 1)) }
        }

    // ---------- Xtream API ----------

    private fun playerApi(q: Map<String, String>, a: Account?): Pair<Int, Any> {
        val action = q["action"]
        if (a == null) return (if (action == null) 200 else 401) to obj("user_info" to obj("auth" to 0))
        if (action == null) return 200 to login(a)
        if (a.status != "Active") return 401 to obj("user_info" to obj("auth" to 0, "status" to a.status))
        if (action in emptied) return 200 to JsonArray()
        val now = System.currentTimeMillis()
        fun cats(key: String) = arr(key).map { obj("category_id" to it.s("id"), "category_name" to it.s("name"), "parent_id" to 0) }
        fun findLive(): JsonObject? = arr("live").firstOrNull { it.s("id") == q["stream_id"] }
        return 200 to when (action) {
            "get_live_categories" -> cats("live_categories")
            "get_vod_categories" -> cats("vod_categories")
            "get_series_categories" -> cats("series_categories")
            "get_live_streams" -> arr("live").filter { q["category_id"] == null || it.s("category") == q["category_id"] }
                .mapIndexed { i, ch ->
                    obj("num" to i + 1, "name" to ch.s("name"), "stream_type" to "live", "stream_id" to ch.i("id"),
                        "stream_icon" to img(ch.s("name")), "epg_channel_id" to ch.s("epg_id"), "added" to "$startedSec",
                        "category_id" to ch.s("category"), "tv_archive" to if (ch.i("archive_days") > 0) 1 else 0,
                        "tv_archive_duration" to ch.i("archive_days"), "direct_source" to "")
                }
            "get_vod_streams" -> arr("movies").filter { q["category_id"] == null || it.s("category") == q["category_id"] }
                .mapIndexed { i, m ->
                    obj("num" to i + 1, "name" to m.s("name"), "stream_type" to "movie", "stream_id" to m.i("id"),
                        "stream_icon" to img(m.s("name")), "rating" to m.s("rating"),
                        "rating_5based" to (m.s("rating").toDoubleOrNull() ?: 0.0) / 2,
                        "added" to "${startedSec - m.i("added_days") * 86_400L}", "category_id" to m.s("category"),
                        "container_extension" to m.s("ext"), "tmdb_id" to "")
                }
            "get_series" -> arr("series").filter { q["category_id"] == null || it.s("category") == q["category_id"] }
                .mapIndexed { i, s -> seriesInfo(s).apply { addProperty("num", i + 1) } }
            "get_vod_info" -> arr("movies").firstOrNull { it.s("id") == q["vod_id"] }?.let { m ->
                obj("info" to obj("name" to m.s("name"), "plot" to m.s("plot"), "cast" to "Elenco de ${m.s("name")}",
                    "director" to "Direção ${m.s("year")}", "genre" to m.s("genre"), "releasedate" to "${m.s("year")}-01-01",
                    "rating" to m.s("rating"), "duration" to "%02d:%02d:00".format(m.i("minutes") / 60, m.i("minutes") % 60),
                    "duration_secs" to m.i("minutes") * 60, "movie_image" to img(m.s("name")),
                    "backdrop_path" to listOf(img(m.s("name") + " fundo")), "youtube_trailer" to "", "tmdb_id" to ""),
                    "movie_data" to obj("stream_id" to m.i("id"), "name" to m.s("name"),
                        "container_extension" to m.s("ext"), "category_id" to m.s("category")))
            } ?: JsonArray()
            "get_series_info" -> arr("series").firstOrNull { it.s("id") == q["series_id"] }?.let { s ->
                val seasons = s.getAsJsonArray("seasons").map { it.asJsonObject }
                obj("seasons" to seasons.map {
                    obj("season_number" to it.i("number"), "name" to "Temporada ${it.i("number")}",
                        "cover" to img("${s.s("name")} T${it.i("number")}"), "overview" to "", "air_date" to "${s.s("year")}-03-01",
                        "episode_count" to it.getAsJsonArray("episodes").size())
                }, "info" to seriesInfo(s), "episodes" to JsonObject().apply {
                    for ((sn, list) in episodes(s).groupBy { it.first }) add("$sn", gson.toJsonTree(list.map { (_, ep, id) ->
                        val title = s.getAsJsonArray("seasons").map { it.asJsonObject }.first { it.i("number") == sn }
                            .getAsJsonArray("episodes")[ep - 1].asString
                        obj("id" to id, "episode_num" to ep, "title" to "${s.s("name")} - S%02dE%02d - $title".format(sn, ep),
                            "container_extension" to "mp4", "season" to sn,
                            "info" to obj("plot" to "$title.", "duration_secs" to 2700, "duration" to "00:45:00",
                                "movie_image" to img("${s.s("name")} $sn $ep"), "releasedate" to "${s.s("year")}-03-%02d".format(ep),
                                "rating" to s.s("rating")))
                    }))
                })
            } ?: JsonArray()
            "get_short_epg" -> obj("epg_listings" to (findLive()?.let { ch ->
                programmes(ch, now).filter { it.stop > now }.take(q["limit"]?.toIntOrNull() ?: 4).map { epgJson(it, now) }
            } ?: emptyList()))
            "get_simple_data_table" -> obj("epg_listings" to (findLive()?.let { ch ->
                programmes(ch, now).map { epgJson(it, now) }
            } ?: emptyList()))
            else -> JsonArray()
        }
    }

    private fun seriesInfo(s: JsonObject) = obj(
        "series_id" to s.i("id"), "name" to s.s("name"), "cover" to img(s.s("name")), "category_id" to s.s("category"),
        "plot" to s.s("plot"), "cast" to "Elenco de ${s.s("name")}", "director" to "Direção ${s.s("year")}",
        "genre" to s.s("genre"), "releaseDate" to "${s.s("year")}-03-01", "rating" to s.s("rating"),
        "rating_5based" to (s.s("rating").toDoubleOrNull() ?: 0.0) / 2, "last_modified" to "$startedSec",
        "youtube_trailer" to "", "backdrop_path" to listOf(img(s.s("name") + " fundo")),
    )

    private fun login(a: Account): JsonObject {
        val now = System.currentTimeMillis()
        return obj(
            "user_info" to obj("username" to a.user, "password" to a.pass, "message" to "", "auth" to 1,
                "status" to a.status, "exp_date" to "${a.exp}", "is_trial" to "0", "active_cons" to "0",
                "created_at" to "${startedSec - 400 * 86_400L}", "max_connections" to "${a.maxCons}",
                "allowed_output_formats" to listOf("m3u8", "ts")),
            "server_info" to obj("url" to "127.0.0.1", "port" to "$port", "https_port" to "", "server_protocol" to "http",
                "rtmp_port" to "", "timezone" to tz.id, "timestamp_now" to now / 1000,
                "time_now" to SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = tz }.format(Date(now))),
        )
    }

    // ---------- HTTP ----------

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val q = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        // This switch exists only for tests and has no counterpart in a real provider. A listed
        // path or action answers 500 before any credential check.
        if (path in failing || q["action"]?.let { it in failing } == true) return send(ex, 500, "text/plain", "falha simulada".toByteArray())
        val a = account(q)
        val seg = path.trim('/').split('/')
        when {
            path == "/player_api.php" -> playerApi(q, a).let { (code, body) -> send(ex, code, JSON, gson.toJson(body).toByteArray()) }
            path == "/xmltv.php" || path == "/epg.xml" ->
                if (path == "/epg.xml" || a != null) tagged(ex, "application/xml", xmltv()) else send(ex, 401, "text/plain", ByteArray(0))
            path == "/get.php" -> if (a != null && a.status == "Active")
                tagged(ex, M3U, m3u(a, "$url/xmltv.php?username=${enc(a.user)}&password=${enc(a.pass)}"))
            else send(ex, 401, "text/plain", ByteArray(0))
            path == "/lista.m3u" -> tagged(ex, M3U, m3u(firstActive(), "$url/epg.xml"))
            path == "/vazia.m3u" -> tagged(ex, M3U, "#EXTM3U\n")
            // Any name under /img/ answers 200 with a generated picture. Nothing is looked up, so
            // an image is never missing.
            path.startsWith("/img/") -> send(ex, 200, "image/png", png(path))
            // A real provider streams the media. Here every authorised stream path, whatever its
            // id or extension, answers with the same 1,504 bytes: 8 transport-stream packets of
            // 188 bytes, each made of the 0x47 sync byte followed by zeros.
            seg.size >= 4 && seg[0] in setOf("live", "movie", "series", "timeshift") ->
                if (a == null && account(mapOf("username" to seg[1], "password" to seg[2])) == null) send(ex, 401, "text/plain", ByteArray(0))
                else send(ex, 200, "video/mp2t", ByteArray(188 * 8) { if (it % 188 == 0) 0x47 else 0 })
            else -> send(ex, 404, "text/plain", "não encontrado".toByteArray())
        }
    }

    /** Sends [body] with an ETag, or 304 when the request's If-None-Match matches it. */
    private fun tagged(ex: HttpExchange, type: String, body: String) {
        val tag = "\"" + MessageDigest.getInstance("SHA-256").digest(body.toByteArray()).take(12)
            .joinToString("") { "%02x".format(it) } + "\""
        ex.responseHeaders.add("ETag", tag)
        if (ex.requestHeaders.getFirst("If-None-Match") == tag) send(ex, 304, type, null)
        else send(ex, 200, type, body.toByteArray())
    }

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray?) {
        requests += "${ex.requestURI.path}${ex.requestURI.rawQuery?.let { "?$it" } ?: ""} -> $code"
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (body == null || body.isEmpty()) -1 else body.size.toLong())
        body?.takeIf { it.isNotEmpty() }?.let { ex.responseBody.write(it) }
    }

    /** A 64x64 PNG coloured from the name. */
    private fun png(path: String): ByteArray {
        System.setProperty("java.awt.headless", "true")
        val img = java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB)
        val rgb = path.hashCode() and 0x7F7F7F or 0x404040
        for (x in 0 until 64) for (y in 0 until 64) img.setRGB(x, y, if ((x / 8 + y / 8) % 2 == 0) rgb else rgb shr 1 and 0x7F7F7F)
        return ByteArrayOutputStream().also { javax.imageio.ImageIO.write(img, "png", it) }.toByteArray()
    }

    private fun obj(vararg kv: Pair<String, Any?>): JsonObject = JsonObject().apply {
        for ((k, v) in kv) add(k, v as? JsonElement ?: gson.toJsonTree(v))
    }

    private fun xmlEscape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    companion object {
        private const val JSON = "application/json; charset=utf-8"
        private const val M3U = "audio/x-mpegurl; charset=utf-8"
    }
}

/** Runs the provider alone: args [port (0 = free)] [catalog file]. */
fun main(args: Array<String>) {
    val server = ProviderServer(args.getOrNull(0)?.toInt() ?: 0,
        File(args.getOrNull(1) ?: "stubs/provider/catalog.json"))
    println("Provider: ${server.url}  (accounts: demo/demo123, vencido/vencido123, bloqueado/bloq123)")
    Thread.currentThread().join()
}
