/*
 * Groups one season's number, display text and episode list into a Serializable value.
 */
package app.normetor.data.model

import java.io.Serializable

data class Season(
    val number: Int,
    val name: String,
    val cover: String,
    val overview: String,
    val airDate: String,
    val episodes: List<Episode>,
) : Serializable
