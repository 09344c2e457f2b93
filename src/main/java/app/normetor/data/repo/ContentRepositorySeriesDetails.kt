package app.normetor.data.repo

import app.normetor.data.model.Season
import app.normetor.data.model.Series
import app.normetor.data.model.SeriesDetails
import app.normetor.data.remote.M3uParser
import app.normetor.data.remote.YouTubeVod
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * YouTube series ids never reach the API or the M3U list; with no YouTube source the series comes
 * back with no seasons.
 */
suspend fun seriesDetails(s: Series): SeriesDetails = withContext(Dispatchers.IO) {
    if (YouTubeVod.isYouTube(s.seriesId)) {
        return@withContext ContentRepository.youTube?.details(s) ?: SeriesDetails(s, emptyList())
    }
    // The API result wins; M3U episodes are grouped only when api() or its seriesDetails returns
    // null.
    ContentRepository.api()?.seriesDetails(s.seriesId, s) ?: run {
        // Group by season
        val eps = M3uParser.episodesFor(s, ContentRepository.m3uEntries)
        // Seasons come out in ascending number order.
        val bySeason = eps.groupBy { it.season }.toSortedMap().map { (sn, list) ->
            Season(sn, "Temporada $sn", s.cover, "", "", list)
        }
        SeriesDetails(s, bySeason)
    }
}
