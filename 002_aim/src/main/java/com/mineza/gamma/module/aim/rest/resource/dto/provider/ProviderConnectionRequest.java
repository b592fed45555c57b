/*
 * Models a provider's connection settings as a sealed set of records, one per connection type, and
 * Jackson picks the record from the JSON property "type". Every variant exposes headers through
 * the shared interface method. The variants differ in which URI, version, deployment or project
 * fields they require, and Bean Validation reaches those constraints only when the enclosing
 * request marks the connection @Valid.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.provider;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.mineza.gamma.module.aim.core.provider.model.ProviderConnection;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.Map;

import org.jspecify.annotations.Nullable;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = ProviderConnectionRequest.OpenAiCompatible.class, name = "openai-compatible"),
    @JsonSubTypes.Type(value = ProviderConnectionRequest.AzureFoundry.class, name = "azure-foundry"),
    @JsonSubTypes.Type(value = ProviderConnectionRequest.Anthropic.class, name = "anthropic"),
    @JsonSubTypes.Type(value = ProviderConnectionRequest.Gemini.class, name = "gemini"),
    @JsonSubTypes.Type(value = ProviderConnectionRequest.VertexAi.class, name = "vertex-ai")
})
public sealed interface ProviderConnectionRequest {
    // Extra headers, which may be null in each variant.
    @Nullable Map<String, String> headers();

    record OpenAiCompatible(@NotBlank String targetUri, @Nullable Map<String, String> headers)
            implements ProviderConnectionRequest {
    }

    record AzureFoundry(@NotBlank String targetUri,
                        @NotBlank String apiVersion,
                        @Nullable String deploymentName,
                        @Nullable Map<String, String> headers) implements ProviderConnectionRequest {
    }

    record Anthropic(@NotBlank String targetUri,
                     @NotBlank String anthropicVersion,
                     @Nullable Map<String, String> headers) implements ProviderConnectionRequest {
    }

    record Gemini(@NotBlank String targetUri, @Nullable Map<String, String> headers)
            implements ProviderConnectionRequest {
    }

    // VertexAi is the only variant without a targetUri. projectId and region may be null, but
    // publisher is required.
    record VertexAi(@Nullable String projectId,
                    @Nullable String region,
                    @NotNull ProviderConnection.VertexAi.Publisher publisher,
                    @Nullable Map<String, String> headers) implements ProviderConnectionRequest {
    }
}
