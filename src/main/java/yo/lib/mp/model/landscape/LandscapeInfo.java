package yo.lib.mp.model.landscape;

import rs.lib.mp.event.Signal;

/**
 * A landscape: its id, the folder it is stored in (null until stored) and its manifest. A change to
 * the manifest takes effect when apply() is called, which tells onChange.
 */
public class LandscapeInfo {
    public final Signal onChange = new Signal();
    private final String id;
    private String localPath;
    /**
     * Never null at the start: a fresh default manifest.
     */
    private LandscapeManifest manifest = new LandscapeManifest();
    private kotlinx.serialization.json.JsonObject customJson;

    public LandscapeInfo(String id) {
        this.id = id;
    }

    /** The landscape's own settings (debug switches and the like); null when it has none. */
    public kotlinx.serialization.json.JsonObject getCustomJson() {
        return customJson;
    }

    public void setCustomJson(kotlinx.serialization.json.JsonObject value) {
        customJson = value;
    }

    public String getId() {
        return id;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public LandscapeManifest getManifest() {
        return manifest;
    }

    public void setManifest(LandscapeManifest manifest) {
        // Replacing the manifest tells no one; apply() does.
        this.manifest = manifest;
    }

    public LandscapeViewManifest getDefaultView() {
        return manifest.getDefaultView();
    }

    public void apply() {
        // Listeners get this info as the event's value.
        onChange.dispatch(this);
    }
}
