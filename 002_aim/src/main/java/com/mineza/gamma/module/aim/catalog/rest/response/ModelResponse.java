/*
 * Maps a core Model to the catalog item response for models and is the Model branch of
 * CatalogItemResponse.fromCore. Besides the common catalog fields it can carry a provider
 * propagation result, and the class-level NON_NULL drops any component that is null, timestamps
 * included.
 */
package com.mineza.gamma.module.aim.catalog.rest.response;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.mineza.gamma.module.aim.catalog.def.ModelDefinition;
import com.mineza.gamma.module.aim.catalog.model.Model;
import com.mineza.gamma.module.aim.core.shared.CatalogEntityId;
import com.mineza.gamma.module.aim.rest.resource.dto.provider.ProviderPropagationResponse;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record ModelResponse(
        UUID id,
        String entityId,
        String slug,
        UUID sourceId,
        String sourceKind,
        UUID parentId,
        String environmentId,
        String organizationId,
        @JsonFormat(shape = JsonFormat.Shape.STRING) Instant creationDate,
        @JsonFormat(shape = JsonFormat.Shape.STRING) Instant updateDate,
        Map<String, String> metadata,
        ModelDefinition definition,
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @Nullable ProviderPropagationResponse propagation
) implements CatalogItemResponse {

    /**
     * Serialized as the "kind" property; it must match the "model" prefix used for entityId in
     * fromCore.
     */
    @JsonProperty("kind")
    public String kind() {
        return "model";
    }

    /**
     * fromCore passes null for propagation, so the "propagation" key is omitted from the JSON; it
     * appears only when a caller builds the record directly with a ProviderPropagationResponse.
     */
    public static ModelResponse fromCore(Model model) {
        return new ModelResponse(
                model.id(),
                CatalogEntityId.qualify("model", model.slug()),
                model.slug(), model.sourceId(), model.sourceKind(), model.parentId(),
                model.environmentId(), model.organizationId(),
                model.creationDate(), model.updateDate(),
                model.metadata(), model.definition(), null);
    }
}
