package yo.lib.mp.model.landscape;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A landscape's manifest: its type ("picture" for one made from a photo), whether it wants the
 * app's sky, and its default view. The horizon level is the default view's.
 */
public class LandscapeManifest {
    private final LandscapeViewManifest defaultView = new LandscapeViewManifest(this);
    private String type = "picture";
    private boolean wantSky = true;

    public LandscapeViewManifest getDefaultView() {
        return defaultView;
    }

    public String getType() {
        return type;
    }

    public boolean getWantSky() {
        return wantSky;
    }

    public float getHorizonLevel() {
        return defaultView.getHorizonLevel();
    }

    public void setHorizonLevel(float level) {
        // Rounded to whole photo pixels, so 120.6 becomes 121.
        defaultView.setHorizonLevel(Math.round(level));
    }

    /** This manifest keeps no display-mode parameters (pan, zoom) yet, so there is nothing to reset. */
    public void resetDisplayModeParams() {
    }

    public LandscapeManifest copy() {
        LandscapeManifest manifest = new LandscapeManifest();
        manifest.type = type;
        manifest.wantSky = wantSky;
        // Copied into the new manifest's own default view, which points back to the new manifest.
        manifest.defaultView.copyFrom(defaultView);
        return manifest;
    }

    public String serializeToString() {
        try {
            JSONObject view = new JSONObject()
                    .put("rotation", defaultView.getRotation())
                    .put("horizonLevel", defaultView.getHorizonLevel());
            return new JSONObject().put("type", type).put("wantSky", wantSky).put("defaultView", view).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void deserialize(String text) {
        try {
            JSONObject json = new JSONObject(text);
            // Missing keys keep the current values rather than the defaults.
            type = json.optString("type", type);
            wantSky = json.optBoolean("wantSky", wantSky);
            JSONObject view = json.optJSONObject("defaultView");
            if (view != null) {
                // A defaultView that is present but lacks rotation or level resets them to 0 and
                // -1 (unset).
                defaultView.setRotation(view.optInt("rotation", 0));
                defaultView.setHorizonLevel(view.optInt("horizonLevel", -1));
            }
        } catch (JSONException e) {
            // Only unparsable text throws, and it does so before any field changes.
            throw new IllegalArgumentException(e);
        }
    }
}
