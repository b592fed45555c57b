/*
 * Converts the per-kind provider configuration between JSON and the core ProviderConfiguration.
 * VERTEX_AI is the only kind registered under the "type" property. Both directions copy projectId,
 * location and publisher field for field.
 */
package com.mineza.gamma.module.aim.rest.resource.dto;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.mineza.gamma.module.aim.core.llm.model.ProviderConfiguration;
import com.mineza.gamma.module.aim.core.llm.model.Publisher;

import jakarta.validation.constraints.NotBlank;

import org.jspecify.annotations.Nullable;

/** Wire-format discriminated union for the per-kind provider configuration. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
        // A new kind needs an entry here, a permitted record and a case in fromCore.
        @JsonSubTypes.Type(value = ProviderConfigurationDto.VertexAi.class, name = "VERTEX_AI")
})
public sealed interface ProviderConfigurationDto permits ProviderConfigurationDto.VertexAi {

    ProviderConfiguration toCore();

    static ProviderConfigurationDto fromCore(ProviderConfiguration configuration) {
        return switch (configuration) {
            case ProviderConfiguration.VertexAi v -> new VertexAi(v.projectId(), v.location(), v.publisher());
        };
    }

    record VertexAi(
            @NotBlank String projectId,
            @Nullable String location,
            @Nullable Publisher publisher
    ) implements ProviderConfigurationDto {
        @Override
        public ProviderConfiguration toCore() {
            // Location and publisher may be null and are handed to the core type unchanged.
            return new ProviderConfiguration.VertexAi(projectId, location, publisher);
        }
    }
}
