package yo.lib.mp.model.location.climate;

import java.util.Arrays;
import java.util.List;

/**
 * The season of each month of a climate.
 */
public final class SeasonMap {
    /**
     * Arrays.asList is fixed-size: add and remove throw UnsupportedOperationException.
     */
    public static final List<String> SEASONS = Arrays.asList("winter", "naked", "spring", "summer", "autumn");

    /** North of the tropics: snow in winter, bare trees between winter and the leaves. */
    public static final SeasonMap NORTH = new SeasonMap("winter", "winter", "naked", "spring", "spring", "summer",
            "summer", "summer", "autumn", "autumn", "naked", "winter");
    /** The same seasons, half a year apart. */
    public static final SeasonMap SOUTH = new SeasonMap("summer", "summer", "autumn", "autumn", "naked", "winter",
            "winter", "naked", "spring", "spring", "summer", "summer");

    private final String[] months;

    /**
     * Expects twelve months, January first.
     */
    public SeasonMap(String... months) {
        this.months = months;
    }

    /** month: 1 for January. */
    public String getSeasonId(int month) {
        // A month outside 1..12 throws ArrayIndexOutOfBoundsException.
        return months[month - 1];
    }
}
