package markers;

import yo.app.R;

/** The markers of the location search rows. */
public final class MarkerColors {
    /**
     * These are drawable resource ids, used as the row icons.
     */
    public static final int geoLocation = R.drawable.marker_geo_location;
    public static final int favorite = R.drawable.marker_favorite;
    public static final int dragHandle = R.drawable.marker_drag_handle;

    private MarkerColors() {
    }
}
