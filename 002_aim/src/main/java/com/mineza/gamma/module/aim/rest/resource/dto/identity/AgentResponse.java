/*
 * Models an agent for JSON mapping, with nested identity provider references and per-type settings
 * for OAuth, agent type and SPIFFE. The top-level record and every nested record ignore unknown
 * JSON properties, so extra fields in the source do not break deserialization.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.identity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Only id and name are non-null; every other field may be missing, and the timestamps are boxed
 * Longs, so an absent value stays null instead of becoming 0.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record AgentResponse(
        String id,
        String name,
        @Nullable String description,
        @Nullable String type,
        @Nullable String subType,
        @Nullable String clientId,
        @Nullable List<String> redirectUris,
        @Nullable List<AgentIdentityProviderRefDto> identityProviders,
        @Nullable AgentSettingsDto settings,
        @Nullable Boolean enabled,
        @Nullable Long createdAt,
        @Nullable Long updatedAt,
        @Nullable String clientSecret
) {
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record AgentIdentityProviderRefDto(String identity, @Nullable Integer priority, @Nullable String selectionRule) {}

    /**
     * Each settings block is optional, so consumers must null-check oauth, agent and spiffe
     * separately.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record AgentSettingsDto(@Nullable OAuthSettingsDto oauth, @Nullable AgentTypeSettingsDto agent,
                                   @Nullable SpiffeSettingsDto spiffe) {}

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record OAuthSettingsDto(@Nullable String clientId, @Nullable List<String> redirectUris,
                                   @Nullable String tokenEndpointAuthMethod, @Nullable JsonNode jwks,
                                   @Nullable String jwksUri, @Nullable List<String> grantTypes,
                                   @Nullable List<String> responseTypes, @Nullable List<String> scopes) {}

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record AgentTypeSettingsDto(String agentType) {}

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record SpiffeSettingsDto(String trustDomain, String subject, @Nullable String subjectMatchMode) {}
}
