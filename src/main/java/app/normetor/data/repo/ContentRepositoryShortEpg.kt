package app.normetor.data.repo

import app.normetor.data.model.EpgProgram
import app.normetor.data.model.LiveChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Short EPG: próximos programas do canal. Usa cache de 5min.
 *
 * Estratégia: tenta primeiro fromXmltv (in-memory), fallback
 * pra API ao vivo se o XMLTV não cobriu o canal.
 */
suspend fun shortEpg(ch: LiveChannel): List<EpgProgram> = withContext(Dispatchers.IO) {
    val now = System.currentTimeMillis()
    // Entries younger than five minutes (300,000 ms) are returned as is, even empty ones.
    ContentRepository.shortEpgCache[ch.streamId]?.let { (ts, list) ->
        if (now - ts < 5 * 60_000L) return@withContext list
    }
    // Tentativa 1: XMLTV in-memory
    val fromXmltv = ContentRepository.epgByChannel[ch.epgChannelId].orEmpty().filter { it.end > now }.take(10)
    val result = if (fromXmltv.isNotEmpty()) fromXmltv else {
        // Fallback: API ao vivo
        ContentRepository.api()?.let { runCatching { it.shortEpg(ch.streamId) }.getOrElse { emptyList() } }
            ?: emptyList()
    }
    // Empty results are cached too, so that channel is not retried for five minutes.
    ContentRepository.shortEpgCache[ch.streamId] = now to result
    result
}
