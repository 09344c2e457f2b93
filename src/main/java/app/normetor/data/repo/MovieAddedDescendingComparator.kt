/*
 * Provides a movie ordering built on the added field, for sorting movie lists.
 */
package app.normetor.data.repo

import app.normetor.data.model.Movie

import java.util.Comparator

/** Descending by [Movie.added], higher first. */
class MovieAddedDescendingComparator : Comparator<Movie> {
    /**
     * Swapping the arguments to compareValues reverses its natural ascending order.
     */
    override fun compare(a: Movie, b: Movie) = compareValues(b.added, a.added)
}
