// Stand-in for the host's type: string helpers.
package io.gravitee.apim.core.utils;

import java.text.Normalizer;
import java.util.Locale;

public final class StringUtils {

    private StringUtils() {}

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** Lower-case ASCII letters and digits, other runs of characters become one '-', no '-' at either end. */
    public static String slugify(String value) {
        if (value == null) {
            return null;
        }
        String ascii = Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return ascii.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
    }
}
