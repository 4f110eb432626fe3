package flags;

/**
 * A plain holder of option settings: value bounds, items, a label and an enabled switch. The
 * no-argument constructor leaves enabled false and the other fields null.
 */
public class Options {
    public r3.OptionValue defaultValue;
    public r3.OptionValue maxValue;
    public r3.OptionValue minValue;
    public OptionItem[] item;
    public String label;
    public boolean enabled;

    public Options(boolean enabled) {
        this.enabled = enabled;
    }

    public Options() {

    }
}
