/*
 * Holds one episode's season and episode numbers, title, text metadata and stream details as an
 * immutable, Java-serializable value.
 */
package app.normetor.data.model

import java.io.Serializable

/**
 * Duration is kept both as whole seconds and as text.
 */
data class Episode(
    val id: String,
    val episodeNum: Int,
    val season: Int,
    val title: String,
    val containerExtension: String,
    val plot: String,
    val durationSecs: Int,
    val duration: String,
    val image: String,
    val releaseDate: String,
    val rating: String,
    val directUrl: String = ""
) : Serializable
