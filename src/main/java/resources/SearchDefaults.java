package resources;

import yo.app.R;

/** The markers of the location search rows. */
public final class SearchDefaults {
    public static final int targetMarker = R.drawable.marker_target;
    public static final int recentMarker = R.drawable.marker_recent;
    public static final int airportMarker = R.drawable.marker_airport;

    /**
     * Never instantiated; the class holds constants only.
     */
    private SearchDefaults() {
    }
}
