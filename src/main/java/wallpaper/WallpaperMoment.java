/*
 * Builds a location from the host's current location id and a moment model over it with live
 * astronomical tracking, and disposes of both together.
 */
package wallpaper;

import yo.host.Host;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.moment.MomentModel;

public final class WallpaperMoment {

    /**
     * The location id is read once, when this object is created.
     */
    private Location location = new Location(Host.Companion.getInstance().getLocationManager().getLocationId(), "wallpaper");

    private MomentModel momentModel = new MomentModel(location, "Wallpaper moment model");

    public WallpaperMoment(){
        momentModel.astro.setLiveTracking(true);
    }

    public final void dispose(){
        // The model was built on the location, so it is disposed of first.
        momentModel.dispose();
        location.dispose();
    }

    public final Location getLocation() {
        return this.location;
    }

    public final MomentModel getMomentModel() {
        return this.momentModel;
    }
}
