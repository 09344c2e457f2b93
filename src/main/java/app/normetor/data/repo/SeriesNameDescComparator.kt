package app.normetor.data.repo

import app.normetor.data.model.Series

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Comparator pra ordenar por nome DESC (Z->A). */
class SeriesNameDescComparator : Comparator<Series> {
    /**
     * Swapped arguments give Z->A, lowercased so case is ignored.
     */
    override fun compare(a: Series, b: Series): Int =
        compareValues(b.name.lowercase(), a.name.lowercase())
}
