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
    private LandscapeManifest manifest = new LandscapeManifest();

    public LandscapeInfo(String id) {
        this.id = id;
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
        this.manifest = manifest;
    }

    public LandscapeViewManifest getDefaultView() {
        return manifest.getDefaultView();
    }

    public void apply() {
        onChange.dispatch(this);
    }
}
