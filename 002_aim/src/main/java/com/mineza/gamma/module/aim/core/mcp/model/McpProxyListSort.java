package com.mineza.gamma.module.aim.core.mcp.model;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Wire-parsed search sort. The nested {@link Field} owns its literal {@code sortBy} wire token and its
 * repository field name, and parsing resolves the token to the enum in one place.
 *
 * @param field     sort field; {@link Field#NAME} / {@link Field#STATUS}
 * @param ascending sort direction; {@code false} renders as a {@code -field} prefix
 */
public record McpProxyListSort(Field field, boolean ascending) {

    /** Sort fields accepted on the wire, each owning its wire token and repository field name. */
    public enum Field {
        NAME("name"),
        STATUS("status");

        private final String wireValue;

        Field(String wireValue) {
            this.wireValue = wireValue;
        }

        public String wireValue() {
            return wireValue;
        }

        /** The repository field name this sort resolves to. */
        public String repositoryField() {
            // The wire token and the repository field can differ: STATUS sorts on
            // "lifecycleState".
            return switch (this) {
                case NAME -> "name";
                case STATUS -> "lifecycleState";
            };
        }

        public static Optional<Field> fromWireValue(String wireValue) {
            for (var candidate : values()) {
                // Exact, case-sensitive match, so "Name" finds nothing.
                if (candidate.wireValue.equals(wireValue)) {
                    return Optional.of(candidate);
                }
            }
            return Optional.empty();
        }
    }

    /**
     * Name ascending, the same as resolvedSort uses.
     */
    public static McpProxyListSort defaultSort() {
        return new McpProxyListSort(Field.NAME, true);
    }

    /**
     * Parses a sort wire value: a {@link Field} token, optionally {@code -}-prefixed for descending.
     * Blank or an unrecognized field → empty.
     */
    public static Optional<McpProxyListSort> parse(@Nullable String sortBy) {
        if (sortBy == null || sortBy.isBlank()) {
            return Optional.empty();
        }
        // Only one leading '-' is removed. "--name" looks up "-name" and yields empty.
        boolean ascending = !sortBy.startsWith("-");
        var wireField = ascending ? sortBy : sortBy.substring(1);
        // An unknown field yields empty rather than throwing.
        return Field.fromWireValue(wireField).map(field -> new McpProxyListSort(field, ascending));
    }

    /** Renders this sort as the literal {@code sortBy} wire value. */
    public String wireValue() {
        // The inverse of parse. For example, STATUS descending renders "-status", and parsing that
        // gives the same sort back.
        return ascending ? field.wireValue() : "-" + field.wireValue();
    }
}
