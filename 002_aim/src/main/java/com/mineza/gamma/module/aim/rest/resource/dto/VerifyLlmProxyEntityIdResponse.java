/*
 * Response to an entity-id check. The from method copies the use case's output field for field, so
 * entityId and unavailableReason may be null while available is always set.
 */
package com.mineza.gamma.module.aim.rest.resource.dto;

import com.mineza.gamma.module.aim.core.llm.use_case.VerifyLlmProxyEntityIdUseCase;

import org.jspecify.annotations.Nullable;

public record VerifyLlmProxyEntityIdResponse(
        @Nullable String entityId,
        boolean available,
        @Nullable String unavailableReason
) {

    public static VerifyLlmProxyEntityIdResponse from(VerifyLlmProxyEntityIdUseCase.Output output) {
        return new VerifyLlmProxyEntityIdResponse(
                output.entityId(), output.available(), output.unavailableReason());
    }
}
