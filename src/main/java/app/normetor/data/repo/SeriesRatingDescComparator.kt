/*
 * Sorts Series highest rating first, using rating5 when positive, else the parsed rating text.
 */
package app.normetor.data.repo

import app.normetor.data.model.Series

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Comparator pra ordenar por rating DESC (maior primeiro). */
class SeriesRatingDescComparator : Comparator<Series> {
    override fun compare(a: Series, b: Series): Int {
        // Unparsable rating text falls back to 0.0.
        val ra = a.rating5.takeIf { it > 0 } ?: a.rating.toDoubleOrNull() ?: 0.0
        val rb = b.rating5.takeIf { it > 0 } ?: b.rating.toDoubleOrNull() ?: 0.0
        // Swapped arguments put larger ratings first.
        return compareValues(rb, ra)
    }
}
