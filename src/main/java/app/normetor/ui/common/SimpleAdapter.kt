/*
 * Adapts a list to a BaseAdapter, with the bind lambda creating or reusing each row view.
 */
package app.normetor.ui.common

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

class SimpleAdapter<T>(
    items: List<T>,
    private val bind: (item: T, position: Int, convertView: View?) -> View
) : BaseAdapter() {

    var items: List<T> = items
        set(value) {
            field = value
            // Only replacing the list refreshes the view. Changing the same list in place does not
            // notify it.
            notifyDataSetChanged()
        }

    override fun getCount(): Int = items.size
    override fun getItem(position: Int): T = items[position]
    /**
     * Ids are positions, so they change whenever items are reordered.
     */
    override fun getItemId(position: Int): Long = position.toLong()
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        bind(items[position], position, convertView)
}
