/*
 * Pairs a series' metadata with its seasons in one serializable value.
 */
package app.normetor.data.model

import java.io.Serializable

data class SeriesDetails(
    val info: Series,
    val seasons: List<Season>
) : Serializable
