/*
 * Orders movies by name from Z to A, ignoring case, via swapped arguments.
 */
package app.normetor.data.repo

import app.normetor.data.model.Movie

import java.util.Comparator

class MovieNameDescendingComparator : Comparator<Movie> {
    override fun compare(a: Movie, b: Movie) = compareValues(b.name.lowercase(), a.name.lowercase())
}
