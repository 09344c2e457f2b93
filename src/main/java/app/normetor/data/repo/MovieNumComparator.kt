/*
 * Provides a movie ordering by the num field, smallest first.
 */
package app.normetor.data.repo

import app.normetor.data.model.Movie

import java.util.Comparator

/** Ascending by [Movie.num]. */
class MovieNumComparator : Comparator<Movie> {
    /**
     * Equal nums give 0, so a stable sort keeps their existing order.
     */
    override fun compare(a: Movie, b: Movie) = compareValues(a.num, b.num)
}
