package yo.lib.mp.model;

import app.remoteconfig.RemoteConfigService;
import rs.lib.mp.task.Task;

/**
 * The remote config's values, as the remote-config service holds them.
 */
public class YoRemoteConfig {
    private final RemoteConfigService service = new RemoteConfigService();
    private boolean wasDownloaded;

    public RemoteConfigService getService() {
        return service;
    }

    public boolean getWasDownloaded() {
        return wasDownloaded;
    }

    /** Each start asks for the values; the service decides whether the server is asked again. */
    public boolean isDownloadRequired() {
        return true;
    }

    public Task createDownloadTask() {
        Task task = service.createDownloadTask();
        // Marked as downloaded only on success; a failed task leaves wasDownloaded as it was.
        task.getOnFinishSignal().add(value -> {
            if (task.isSuccess()) {
                wasDownloaded = true;
            }
        });
        return task;
    }

    public boolean getBoolean(String key) {
        return service.getBoolean(key);
    }

    /** Null when the key has no value. */
    public String getString(String key) {
        String value = service.getString(key);
        // An empty value counts as none.
        return value.isEmpty() ? null : value;
    }

    public boolean getCanUnlockForRu() {
        return getBoolean("can_unlock_for_ru");
    }

    public int getDiscountPercent() {
        // The long is narrowed to int, which keeps a percent from 0 to 100 unchanged.
        return (int) service.getLong("discount_percent");
    }
}
