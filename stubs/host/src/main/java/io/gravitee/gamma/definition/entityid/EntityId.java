// Stand-in for the host's type: a typed entity id, written '<type>.<slug>'.
package io.gravitee.gamma.definition.entityid;

public record EntityId(String type, String slug) {
    public String value() {
        return type + "." + slug;
    }

    public static boolean isValid(String value) {
        if (value == null) {
            return false;
        }
        int dot = value.indexOf('.');
        return dot > 0 && value.substring(0, dot).matches("[a-z0-9]+(-[a-z0-9]+)*") && EntitySlug.isValid(value.substring(dot + 1));
    }

    public static EntityId parse(String value) {
        if (!isValid(value)) {
            throw new IllegalArgumentException("Invalid entity id: " + value);
        }
        int dot = value.indexOf('.');
        return new EntityId(value.substring(0, dot), value.substring(dot + 1));
    }
}
