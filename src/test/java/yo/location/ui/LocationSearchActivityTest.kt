/*
 * Robolectric tests for the location search screen. The first test lays out the list and checks
 * the first row, which shows the main location's name with the target marker. It then clicks the
 * row at position 2 and expects the location manager's selection to equal the main location's
 * resolved id, with the activity finishing. The second test checks that IconType.NONE maps to
 * marker 0 and that every other icon type gets its own marker.
 */
package yo.location.ui

import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import search.SearchTypeMapper
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.location.ui.mp.search.LocationSearchItem.IconType

@RunWith(RobolectricTestRunner::class)
class LocationSearchActivityTest {
    @Test
    fun listsMarksAndSelectsALocation() {
        val activity = Robolectric.buildActivity(LocationSearchActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.location_list)!!
        // Without populating, the ListView has no child views, so getChildAt(0) would return null.
        shadowOf(list).populateItems()
        assertTrue(list.count > 1)
        val home = list.getChildAt(0)
        assertEquals(YoModel.mainLocation.info!!.name, home.findViewById<android.widget.TextView>(R.id.name)!!.text)
        assertEquals(R.drawable.marker_target, shadowOf(home.findViewById<android.widget.ImageView>(R.id.marker)!!.drawable).createdFromResId)

        shadowOf(list).performItemClick(2)
        val chosen = YoModel.mainLocation.resolvedId!!
        assertEquals(chosen, YoModel.locationManager.selectedId)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun eachIconTypeHasItsMarker() {
        assertEquals(0, SearchTypeMapper.toMarkerType(IconType.NONE))
        val markers = IconType.values().filter { it != IconType.NONE }.map { SearchTypeMapper.toMarkerType(it) }
        // A list and its set have equal sizes only if no two icon types share a marker.
        assertEquals(markers.size, markers.toSet().size)
    }
}
