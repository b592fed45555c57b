package com.mineza.gamma.module.aim.catalog.repository;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Search filters for model listing. {@code environmentId} is passed separately.
 * Every other criterion except {@code order} is optional ({@code null} = no constraint;
 * blank query/provider = none).
 *
 * @param query      free-text matched against the model search text (name, query name, provider, description)
 * @param sourceKind narrow to a single source kind
 * @param sourceId   narrow to one specific source
 * @param provider   narrow to a provider (facet value from {@code findModelProviders}); blank = all
 * @param order      result ordering
 */
public record ModelSearch(@Nullable String query, @Nullable String sourceKind,
        @Nullable UUID sourceId, @Nullable String provider, Order order) {

    /**
     * Model listing order.
     * <ul>
     *   <li>{@link #IMPORTED_DESC} — most recently imported first.</li>
     *   <li>{@link #IMPORTED_ASC} — oldest import first.</li>
     *   <li>{@link #NAME_ASC} / {@link #NAME_DESC} — alphabetical by model name.</li>
     * </ul>
     */
    public enum Order {
        /**
         * The IMPORTED orders sort by creationDate alone.
         */
        IMPORTED_DESC,
        IMPORTED_ASC,
        /**
         * The NAME orders compare the model name ignoring case and break ties newest-first. No
         * order is assumed when order is null; the in-memory repository fails on it.
         */
        NAME_ASC,
        NAME_DESC
    }
}
