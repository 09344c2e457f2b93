package app.normetor.ui.live

import app.normetor.data.model.LiveChannel

import kotlin.collections.Grouping

/**
 * Groups live channels by their category id.
 */
class LiveChannelGrouping(private val source: Iterable<LiveChannel>) : Grouping<LiveChannel, Any?> {
    override fun sourceIterator(): Iterator<LiveChannel> = source.iterator()
    /**
     * Channels with a null categoryId all fall into one null-keyed group.
     */
    override fun keyOf(element: LiveChannel): Any? = element.categoryId
}
