package flags;

/**
 * A Flag subclass that passes its default to Flag but keeps a separate enabled field, which starts
 * false whatever the default is.
 */
public final class ConfigurableFlag extends Flag {
    private boolean enabled;

    public ConfigurableFlag(boolean defaultValue) {
        super(defaultValue);
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean value) {
        enabled = value;
    }
}
