package yo.lib.mp.model.storage;

import java.io.File;

import yo.host.Host;
import yo.lib.mp.model.landscape.saf.LandscapeStorage;

/**
 * The app's storages. Landscapes made by the user live in the "landscapes" folder of the app's files.
 */
public final class YoStorage {
    /**
     * No instances; only static access.
     */
    private YoStorage() {
    }

    public static Object getLandscapeStorageAccess() {
        // A new object on each call. The folder is not made until isInitialized is called.
        return new LandscapeStorage(new File(Host.getInstance().getFilesDir(), "landscapes"));
    }
}
