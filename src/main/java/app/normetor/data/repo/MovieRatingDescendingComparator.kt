package app.normetor.data.repo

import app.normetor.data.model.Movie

import java.util.Comparator

import kotlin.text.toDoubleOrNull

/** Highest-rated first; entries without a numeric rating count as 0. */
class MovieRatingDescendingComparator : Comparator<Movie> {
    /**
     * Blank or non-numeric ratings become 0.0, so "7.5" sorts before "N/A".
     */
    override fun compare(a: Movie, b: Movie) = compareValues(
        b.rating.toDoubleOrNull() ?: 0.0,
        a.rating.toDoubleOrNull() ?: 0.0,
    )
}
