package flags;

/**
 * The no-argument constructor leaves enabled false and every reference field null.
 */
public class Options {
    public r3.a_2 defaultValue;
    public r3.a_2 maxValue;
    public r3.a_2 minValue;
    public OptionItem[] item;
    public String label;
    public boolean enabled;

    public Options(boolean enabled) {
        this.enabled = enabled;
    }

    public Options() {

    }
}
