/*
 * Orders live channels alphabetically by name, ignoring letter case.
 */
package app.normetor.data.repo

import app.normetor.data.model.LiveChannel

import java.util.Comparator

class ChannelNameComparator : Comparator<LiveChannel> {
    /**
     * Lowercasing both names first makes "abc" and "ABC" compare equal.
     */
    override fun compare(a: LiveChannel, b: LiveChannel) =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
