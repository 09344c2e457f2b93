package app.normetor.data.repo

import app.normetor.data.model.Movie
import app.normetor.data.model.MovieDetails
import app.normetor.data.remote.YouTubeVod
import app.normetor.util.AppLog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The provider's details for a movie, or `null` for YouTube entries, when there is no Xtream API, or
 * when the call fails (the failure is logged).
 */
suspend fun ContentRepository.movieDetails(m: Movie): MovieDetails? = withContext(Dispatchers.IO) {
    // YouTube entries have no provider info, so no request is made for them.
    if (YouTubeVod.isYouTube(m.streamId)) return@withContext null
    val xtream = api() ?: return@withContext null
    // Any exception from the call is logged and turned into null.
    runCatching { xtream.movieDetails(m.streamId) }
        .onFailure { AppLog.w("Repo", "vod_info falhou", it) }
        .getOrNull()
}
