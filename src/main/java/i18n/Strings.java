package i18n;

import java.util.Locale;

public final class Strings {
    private Strings() {
    }

    public static Locale locale() {
        return Locale.getDefault();
    }

    public static String language(Locale locale) {
        return locale.getLanguage();
    }
}
