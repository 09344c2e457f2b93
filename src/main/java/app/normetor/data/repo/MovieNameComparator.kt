/*
 * Orders movies alphabetically by name, comparing lowercased names case-insensitively.
 */
package app.normetor.data.repo

import app.normetor.data.model.Movie

import java.util.Comparator

class MovieNameComparator : Comparator<Movie> {
    override fun compare(a: Movie, b: Movie) = compareValues(a.name.lowercase(), b.name.lowercase())
}
