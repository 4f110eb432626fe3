package i18n;

import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

public final class Strings {
    private Strings() {
    }

    /** Whether the text runs from right to left in this locale. */
    public static boolean isRtl = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;

    /** The text of key in the user's language; the program has English only, and keys are English. */
    public static String localize(String key) {
        // Every key comes back as it is, whether it is known or not.
        return key;
    }

    public static String get(String key) {
        return localize(key);
    }

    public static Locale locale() {
        return Locale.getDefault();
    }

    public static String language(Locale locale) {
        return locale.getLanguage();
    }
}
