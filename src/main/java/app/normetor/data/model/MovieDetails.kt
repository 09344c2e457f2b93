package app.normetor.data.model

import java.io.Serializable

/** Full VOD metadata. */
data class MovieDetails(
    val streamId: String,
    val name: String,
    val plot: String,
    val cast: String,
    val director: String,
    val genre: String,
    val releaseDate: String,
    val rating: String,
    val duration: String,
    val durationSecs: Int,
    val youtubeTrailer: String,
    val cover: String,
    val backdrop: List<String>,
    val containerExtension: String,
    val tmdbId: String,
) : Serializable
