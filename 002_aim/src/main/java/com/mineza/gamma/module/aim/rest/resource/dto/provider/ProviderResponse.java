/*
 * Full view of a provider returned by the API, with its identity, connection summary, attached
 * models, owner, timestamps and propagation results.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.provider;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.mineza.gamma.module.aim.core.provider.model.ProviderVisibility;
import com.mineza.gamma.module.aim.rest.resource.dto.OwnerDto;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * createdAt and updatedAt are written as strings. propagation is left out of the JSON when null,
 * for example when from found all of its lists empty.
 */
public record ProviderResponse(
    UUID id,
    String entityId,
    String name,
    String slug,
    ProviderVisibility visibility,
    ProviderConnectionResponse connection,
    @Nullable UUID authProfileId,
    List<ProviderModelDto> models,
    OwnerDto owner,
    @JsonFormat(shape = JsonFormat.Shape.STRING) Instant createdAt,
    @JsonFormat(shape = JsonFormat.Shape.STRING) Instant updatedAt,
    @JsonInclude(JsonInclude.Include.NON_NULL) @Nullable ProviderPropagationResponse propagation) {
}
