// Stand-in for the host's type: strips markup from user-given text.
package io.gravitee.rest.api.sanitizer;

import java.util.regex.Pattern;

public final class HtmlSanitizer {

    private static final Pattern TAG = Pattern.compile("<[^>]*>");

    private HtmlSanitizer() {}

    /** The text without its HTML tags; null stays null. */
    public static String sanitize(String text) {
        // Strips every tag in this stub; the host's sanitizer keeps an allowed set of markup.
        return text == null ? null : TAG.matcher(text).replaceAll("");
    }
}
