package com.mineza.gamma.module.aim.core.model.model;

import org.jspecify.annotations.Nullable;

/**
 * Filters and ordering for listing models. Every filter is optional.
 */
public record ModelListCriteria(
        @Nullable String query,
        @Nullable String sourceKind,
        @Nullable String sourceId,
        @Nullable String provider,
        Order order) {

    public enum Order {
        IMPORTED_DESC,
        IMPORTED_ASC,
        NAME_ASC,
        NAME_DESC
    }

    /** No filter, most recently imported first. */
    public static ModelListCriteria all() {
        // The order field has no @Nullable, so unlike the four filters it must always be set.
        return new ModelListCriteria(null, null, null, null, Order.IMPORTED_DESC);
    }
}
