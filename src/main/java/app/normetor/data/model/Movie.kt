/*
 * Holds one movie's number, name, category, rating, container extension and Long added value as an
 * immutable, Java-serializable value, with tmdbId and directUrl defaulting to empty.
 */
package app.normetor.data.model

import java.io.Serializable

data class Movie(
    val streamId: String,
    val num: Int,
    val name: String,
    val icon: String,
    val categoryId: String,
    val rating: String,
    val containerExtension: String,
    val added: Long,
    val tmdbId: String = "",
    val directUrl: String = ""
) : Serializable
