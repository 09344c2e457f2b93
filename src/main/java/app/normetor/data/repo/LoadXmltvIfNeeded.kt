package app.normetor.data.repo

import app.normetor.data.model.PlaylistType
import app.normetor.data.remote.HttpClientFactory
import app.normetor.data.remote.XmltvParser
import app.normetor.data.remote.XtreamApi
import app.normetor.util.AppLog

import java.util.zip.GZIPInputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

/**
 * Fills epgByChannel unless it is already loaded or force is set. Any failure is only logged and
 * leaves the previous map in place.
 */
suspend fun ContentRepository.loadXmltvIfNeeded(force: Boolean): Unit = withContext(Dispatchers.IO) {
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
