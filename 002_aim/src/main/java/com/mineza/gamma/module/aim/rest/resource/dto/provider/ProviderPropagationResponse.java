/*
 * Reports three string lists copied from a ProviderPropagation, or nothing when they are all
 * empty.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.provider;

import com.mineza.gamma.module.aim.core.provider.model.ProviderPropagation;

import java.util.List;

import org.jspecify.annotations.Nullable;

public record ProviderPropagationResponse(
        List<String> draftOnly,
        List<String> failed,
        List<String> credentialSyncOff) {

    /**
     * Returns null when all three lists are empty, so fields marked NON_NULL omit propagation
     * entirely. Otherwise all three lists pass through unchanged: for example, draftOnly=[a] gives
     * a response whose failed and credentialSyncOff lists are empty.
     */
    public static @Nullable ProviderPropagationResponse from(ProviderPropagation propagation) {
        if (propagation.draftOnly().isEmpty()
                && propagation.failed().isEmpty()
                && propagation.credentialSyncOff().isEmpty()) {
            return null;
        }
        return new ProviderPropagationResponse(
                propagation.draftOnly(),
                propagation.failed(),
                propagation.credentialSyncOff());
    }
}
