package messages;

/**
 * A message to show in a toast; durationType 1 is long, 0 short.
 */
public class ToastMessage {
    public String text;
    public int durationType;

    /**
     * durationType is kept as given; only 0 and 1 have a meaning.
     */
    public ToastMessage(String text, int durationType) {
        this.text = text;
        this.durationType = durationType;
    }
}
