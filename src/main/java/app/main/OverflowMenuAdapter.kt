/*
 * Adapts a list of MenuViewModel items to one TextView row each, using the row's position as its
 * id.
 */
package app.main

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import menu.MenuViewModel
import yo.app.R

/**
 * The rows of the overflow menu; title rows (type 1) can't be chosen.
 */
class OverflowMenuAdapter(private val activity: Activity, private val items: List<MenuViewModel.Item>) : BaseAdapter() {
    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Any = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun isEnabled(position: Int): Boolean = items[position].type != 1

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses convertView when the list offers one. The cast assumes that the root of the item
        // layout is a TextView.
        val view = (convertView ?: activity.layoutInflater.inflate(R.layout.overflow_menu_item, parent, false)) as TextView
        view.text = items[position].label
        return view
    }
}
