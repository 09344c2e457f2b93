/*
 * Presents live channels as a Kotlin Grouping keyed by categoryId, so that callers can apply
 * eachCount, fold or aggregate per category.
 */
package app.normetor.ui.live

import app.normetor.data.model.LiveChannel

import kotlin.collections.Grouping

/**
 * Groups live channels by their category id.
 */
class LiveChannelGrouping(private val source: Iterable<LiveChannel>) : Grouping<LiveChannel, String> {
    override fun sourceIterator(): Iterator<LiveChannel> = source.iterator()
    override fun keyOf(element: LiveChannel): String = element.categoryId
}
