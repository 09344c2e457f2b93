package app.normetor.data.repo

import app.normetor.data.model.EpgProgram
import app.normetor.data.model.LiveChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The channel's full programme listing. With an Xtream API it is fetched from the provider; without
 * one, the matching programmes from the loaded XMLTV feed are used. A failed call returns an empty list.
 */
suspend fun ContentRepository.fullEpg(ch: LiveChannel): List<EpgProgram> = withContext(Dispatchers.IO) {
    val xtream = api()
    // A channel whose epgChannelId has no XMLTV entry gets an empty list.
    if (xtream == null) return@withContext epgByChannel[ch.epgChannelId].orEmpty()
    // Any exception from the provider call yields an empty list.
    runCatching { xtream.fullEpg(ch.streamId) }.getOrElse { emptyList() }
}
