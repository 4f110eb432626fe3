/*
 * Maps a search item's IconType to an integer marker value. NONE gives 0; every other constant
 * with a case reads its value from SearchDefaults or MarkerColors. toMarkerType only delegates to
 * the private resolver.
 */
package search;

import kotlin.NoWhenBranchMatchedException;

import markers.MarkerColors;
import resources.SearchDefaults;
import yo.location.ui.mp.search.LocationSearchItem.IconType;

public abstract class SearchTypeMapper {
    public static final int toMarkerType(IconType value) {
        return resolveMarkerType(value);
    }

    private static final int resolveMarkerType(IconType value) {
        int markerType;
        // A null value throws NullPointerException before any case is tested. A constant with no
        // case reaches default and throws NoWhenBranchMatchedException, so any new IconType
        // constant needs its own case here.
        switch (value) {
            case NONE:
                markerType = 0;
                break;
            case TARGET:
                markerType = SearchDefaults.targetMarker;
                break;
            case GEO_LOCATION:
                markerType = MarkerColors.geoLocation;
                break;
            case FAVORITE:
                markerType = MarkerColors.favorite;
                break;
            case RECENT:
                markerType = SearchDefaults.recentMarker;
                break;
            case AIRPORT:
                markerType = SearchDefaults.airportMarker;
                break;
            case DRAG_HANDLE:
                markerType = MarkerColors.dragHandle;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }

        return markerType;
    }
}
