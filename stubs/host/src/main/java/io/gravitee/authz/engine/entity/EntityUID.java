// Stand-in for the host's type: io.gravitee.authz.engine.entity.EntityUID (an entity reference Type::"id").
package io.gravitee.authz.engine.entity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public record EntityUID(String type, String id) {

    private static final Pattern UID = Pattern.compile("^([A-Za-z_][A-Za-z0-9_]*(?:::[A-Za-z_][A-Za-z0-9_]*)*)::\"((?:[^\"\\\\]|\\\\.)*)\"$");

    /** Reads {@code Type::"id"}. */
    public static EntityUID parse(String text) {
        Matcher m = UID.matcher(text == null ? "" : text.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("'" + text + "' is not an entity reference Type::\"id\"");
        }
        return new EntityUID(m.group(1), m.group(2).replaceAll("\\\\(.)", "$1"));
    }

    @Override
    public String toString() {
        return type + "::\"" + id + "\"";
    }
}
