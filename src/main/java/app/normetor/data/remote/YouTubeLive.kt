/*
 * Downloads a JSON channel catalog and turns it into the YouTube channels that are live now,
 * keeping the last result in memory for five minutes. liveNow chooses between the cache and a new
 * request, passes the body to parse, and stores the result before its timestamp.
 */
package app.normetor.data.remote

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import okhttp3.Request

object YouTubeLive {

    private const val CACHE_MS = 300_000L // reusa a mesma resposta por 5min
    @Volatile private var cachedAt = 0L
    @Volatile private var cached: List<YouTubeLiveItem> = emptyList()

    // videoId válido do YouTube (11 chars alfanuméricos/_/-).
    private val VIDEO_ID = Regex("[\\w-]{11}")

    /** Apenas canais ao vivo agora, com videoId válido. */
    fun liveNow(force: Boolean = false): List<YouTubeLiveItem> {
        val now = System.currentTimeMillis()
        // With cachedAt = 1000 and now = 250000, 249000 < 300000, so the cached list is returned;
        // the initial cachedAt of 0 forces a fetch on the first call.
        if (!force && now - cachedAt < CACHE_MS) return cached

        val req = Request.Builder()
            .url("https://live-catalog.example/lista/youtube.json")
            .header("Cache-Control", "no-cache")
            .build()
        HttpClientFactory.client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            val body = resp.body?.string().orEmpty()
            cached = parse(body)
            cachedAt = System.currentTimeMillis()
        }
        return cached
    }

    /**
     * Any parse or type error yields an empty list, which liveNow then caches like any other
     * result.
     */
    fun parse(json: String): List<YouTubeLiveItem> = runCatching {
        val root = JsonParser.parseString(json).asJsonObject
        val arr = root.getAsJsonArray("canais") ?: return@runCatching emptyList()
        arr.mapNotNull { el ->
            if (!el.isJsonObject) return@mapNotNull null
            val o = el.asJsonObject
            val live = o.get("aoVivo")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
            if (!live) return@mapNotNull null

            val videoId = o.str("videoId")
            // A missing videoId reads as "", which fails the pattern and drops the entry.
            if (!VIDEO_ID.matches(videoId)) return@mapNotNull null

            val name = o.str("nome")
            val segment = o.str("segmento")
            val title = o.str("titulo")
            // Channels are embeddable unless "embed" says otherwise.
            val embeddable = o.get("embed")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: true
            val capa = o.str("capa")
            val thumb = capa.ifEmpty { "https://i.ytimg.com/vi/$videoId/hqdefault_live.jpg" }

            YouTubeLiveItem(
                name = name,
                segment = segment,
                videoId = videoId,
                title = title,
                embeddable = embeddable,
                thumb = thumb,
            )
        }
    }.getOrDefault(emptyList())

    private fun JsonObject.str(key: String): String {
        val el: JsonElement? = get(key)
        // Missing, null, array or object values read as "".
        return if (el != null && el.isJsonPrimitive) el.asString.orEmpty() else ""
    }
}
