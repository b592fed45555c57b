package com.mineza.gamma.module.aim.core.llm.model;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Sort selection for the LLM list endpoint. The {@code tags_asc} /
 * {@code -tags_desc} wire keys map onto the single {@link Field#TAGS} key.
 */
public record LlmProxyListSort(Field field, boolean ascending) {

    public enum Field {
        NAME("name"),
        STATUS("status"),
        OWNER("owner"),
        TAGS("tags");

        private final String wireValue;

        Field(String wireValue) {
            this.wireValue = wireValue;
        }

        /** The wire value of this field, without the descending marker. */
        public String wireValue() {
            return wireValue;
        }

        /** Parses a wire value such as {@code name}; empty when unrecognised. */
        public static Optional<Field> fromWireValue(String wireValue) {
            // Exact, case-sensitive match, so "Name" is unrecognised.
            for (Field candidate : Field.values()) {
                if (candidate.wireValue.equals(wireValue)) {
                    return Optional.of(candidate);
                }
            }
            return Optional.empty();
        }
    }

    /** The default sort applied when no {@code sortBy} is given. */
    public static LlmProxyListSort defaultSort() {
        return new LlmProxyListSort(Field.NAME, true);
    }

    /** Parses a wire value such as {@code -name}; empty when {@code sortBy} is absent or unrecognised. */
    public static Optional<LlmProxyListSort> parse(@Nullable String sortBy) {
        // Null or blank gives empty, so the caller can fall back to defaultSort().
        if (sortBy == null || sortBy.isBlank()) {
            return Optional.empty();
        }
        // The two tag keys are checked first because they are not Field wire values. "tags_desc"
        // without a dash and "-tags_asc" both end up empty. Plain "tags" and "-tags" still parse
        // through the general rule.
        return switch (sortBy) {
            case "tags_asc" -> Optional.of(new LlmProxyListSort(Field.TAGS, true));
            case "-tags_desc" -> Optional.of(new LlmProxyListSort(Field.TAGS, false));
            default -> {
                // For example, "-status" gives STATUS descending and "owner" gives OWNER
                // ascending.
                boolean ascending = !sortBy.startsWith("-");
                String wireField = ascending ? sortBy : sortBy.substring(1);
                yield Field.fromWireValue(wireField)
                    .map(field -> new LlmProxyListSort(field, ascending));
            }
        };
    }

    /** The sortable-field wire value (TAGS maps onto {@code tags_asc} / {@code tags_desc}). */
    public String sortableField() {
        // For example, TAGS gives "tags_asc" or "tags_desc", while NAME gives "name" whatever the
        // direction.
        return field == Field.TAGS ? (ascending ? "tags_asc" : "tags_desc") : field.wireValue;
    }

    /** The wire value, ascending bare, descending dash-prefixed. */
    public String wireValue() {
        // NAME descending gives "-name". TAGS descending gives "-tags_desc", which parse()
        // accepts. TAGS ascending gives "tags_asc".
        return ascending ? sortableField() : "-" + sortableField();
    }
}
