/*
 * Orders live channels by name from Z to A, ignoring letter case.
 */
package app.normetor.data.repo

import app.normetor.data.model.LiveChannel

import java.util.Comparator

class ChannelNameDescendingComparator : Comparator<LiveChannel> {
    /**
     * Passing b before a flips the result, so "zoo" sorts ahead of "Apple".
     */
    override fun compare(a: LiveChannel, b: LiveChannel) =
        compareValues(b.name.lowercase(), a.name.lowercase())
}
