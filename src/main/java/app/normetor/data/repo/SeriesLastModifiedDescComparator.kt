package app.normetor.data.repo

import app.normetor.data.model.Series

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Comparator pra ordenar por lastModified DESC (mais novo primeiro). */
class SeriesLastModifiedDescComparator : Comparator<Series> {
    /**
     * Arguments swapped, so newer lastModified sorts first.
     */
    override fun compare(a: Series, b: Series): Int = compareValues(b.lastModified, a.lastModified)
}
