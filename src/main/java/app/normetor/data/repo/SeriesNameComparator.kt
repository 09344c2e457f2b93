/*
 * Orders Series by name ascending without regard to letter case.
 */
package app.normetor.data.repo

import app.normetor.data.model.Series

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Comparator pra ordenar por nome ascending. */
class SeriesNameComparator : Comparator<Series> {
    /**
     * Lowercasing both names makes "abc" and "ABC" compare equal.
     */
    override fun compare(a: Series, b: Series): Int = compareValues(
        a.name.lowercase(),
        b.name.lowercase(),
    )
}
