package yo.lib.mp.model;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * The remote config's values, as the remote-config service holds them.
 */
public class YoRemoteConfig {
    private boolean wasDownloaded;

    public boolean getWasDownloaded() {
        return wasDownloaded;
    }

    public boolean getBoolean(String key) {
        return FirebaseRemoteConfig.getInstance().getBoolean(key);
    }
}
