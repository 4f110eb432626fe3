package yo.lib.mp.model.location.moment;

/**
 * The day of a moment: its season.
 */
public final class Day {
    private String seasonId;

    /** One of SeasonMap.SEASONS. */
    public String getSeasonId() {
        // Set by MomentModel.update, which runs once while the model is built.
        return seasonId;
    }

    /**
     * Package-private, so only the moment package sets it.
     */
    void setSeasonId(String seasonId) {
        this.seasonId = seasonId;
    }
}
