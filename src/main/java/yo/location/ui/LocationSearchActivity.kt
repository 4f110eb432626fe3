/*
 * Lists the provider's location items, each row showing its name and a marker mapped from its icon
 * type; tapping a row selects that location id and closes the activity.
 */
package yo.location.ui

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import search.SearchTypeMapper
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.location.ui.mp.search.LocationSearchItem
import yo.location.ui.mp.search.LocationSearchItemProvider

/**
 * Lists the locations to choose from; choosing one selects it for the home screen.
 */
class LocationSearchActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.location_search_activity)
        val items = LocationSearchItemProvider().getItems()
        val list = findViewById<ListView>(R.id.location_list)!!
        list.adapter = object : ArrayAdapter<LocationSearchItem>(this, R.layout.location_search_item, items) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // Reuses the recycled row when the list passes one, and inflates a new row only
                // otherwise.
                val view = convertView ?: layoutInflater.inflate(R.layout.location_search_item, parent, false)
                val item = items[position]
                view.findViewById<TextView>(R.id.name)!!.text = item.name
                val marker = SearchTypeMapper.toMarkerType(item.iconType)
                val icon = view.findViewById<ImageView>(R.id.marker)!!
                // Visibility is set on every bind because rows are reused; a marker of 0 hides the
                // icon while keeping its space, and leaves any earlier image in place but unseen.
                icon.visibility = if (marker == 0) View.INVISIBLE else View.VISIBLE
                if (marker != 0) icon.setImageResource(marker)
                return view
            }
        }
        list.setOnItemClickListener { _, _, position, _ ->
            val id = items[position].locationId
            // Set before select(), which dispatches onChange at its end, so the manager already
            // holds the new id when listeners run.
            YoModel.locationManager.selectedId = id
            YoModel.mainLocation.select(id)
            finish()
        }
    }
}
