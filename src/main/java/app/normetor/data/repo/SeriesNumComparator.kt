package app.normetor.data.repo

import app.normetor.data.model.Series

import java.util.Comparator

import kotlin.comparisons.compareValues

/**
 * Comparator pra ordenar por número ascending.
 */
class SeriesNumComparator : Comparator<Series> {
    /**
     * Ascending by num; equal values compare as 0.
     */
    override fun compare(a: Series, b: Series): Int = compareValues(a.num, b.num)
}
