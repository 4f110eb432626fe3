package flags;

/**
 * A Flag built with true passed to Flag; its own enabled field still starts false until setEnabled
 * is called.
 */
public final class EnabledFlag extends Flag {
  private boolean enabled;

  public EnabledFlag() {
    super(true);
  }

  public final boolean isEnabled() {
      return enabled;
  }

  public final void setEnabled(boolean value) {
      enabled = value;
  }
}
