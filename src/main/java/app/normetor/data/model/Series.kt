/*
 * Holds one series' catalog metadata as an immutable value that Java serialization can carry
 * whole.
 */
package app.normetor.data.model

import java.io.Serializable

/**
 * Only tmdbId has a default, so callers may omit it; serializing also needs backdrop's list
 * implementation to be serializable.
 */
data class Series(
    val seriesId: String,
    val num: Int,
    val name: String,
    val cover: String,
    val categoryId: String,
    val plot: String,
    val cast: String,
    val director: String,
    val genre: String,
    val releaseDate: String,
    val rating: String,
    val rating5: Double,
    val lastModified: Long,
    val youtubeTrailer: String,
    val backdrop: List<String>,
    val tmdbId: String = ""
) : Serializable
