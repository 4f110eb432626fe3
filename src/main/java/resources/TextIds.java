/*
 * Holds the resource id of the progress text view.
 */
package resources;

import yo.app.R;

public final class TextIds {
    public static final int progressText = R.id.progress_text;

    private TextIds() {
    }
}
