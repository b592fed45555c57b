// Stand-in for the host's type: derives a readable id from a name.
package io.gravitee.common.utils;

import java.text.Normalizer;
import java.util.Locale;

public final class IdGenerator {

    private IdGenerator() {}

    public static String generate(String name) {
        if (name == null) {
            return null;
        }
        String plain = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return plain.toLowerCase(Locale.ROOT).trim().replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
    }
}
