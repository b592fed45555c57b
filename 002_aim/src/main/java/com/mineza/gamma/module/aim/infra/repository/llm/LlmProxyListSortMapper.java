/*
 * Holds one static conversion that copies the field name and direction from the core sort into a
 * SortableImpl.
 */
package com.mineza.gamma.module.aim.infra.repository.llm;

import com.mineza.gamma.module.aim.core.llm.model.LlmProxyListSort;

import io.gravitee.rest.api.model.common.Sortable;
import io.gravitee.rest.api.model.common.SortableImpl;

/**
 * Maps the core {@link LlmProxyListSort} to APIM's search {@link Sortable}.
 */
public final class LlmProxyListSortMapper {

    /**
     * The private constructor keeps this static-only helper from being instantiated.
     */
    private LlmProxyListSortMapper() {}

    public static Sortable toSearchSortable(LlmProxyListSort sort) {
        return new SortableImpl(sort.sortableField(), sort.ascending());
    }
}
