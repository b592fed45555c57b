/*
 * Immutable view of an agent as the agent client returns it, with nested records for identity
 * provider links and the OAuth, agent-type and SPIFFE settings. Only id and name are non-null;
 * every other field may be absent. The use cases read subType to decide which credential settings
 * an agent may take.
 */
package com.mineza.gamma.module.aim.core.identity.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.jspecify.annotations.Nullable;

    public record Agent(
            String id,
            String name,
            @Nullable String description,
            @Nullable String type,
            @Nullable String subType,
            @Nullable String clientId,
            @Nullable List<String> redirectUris,
            @Nullable List<AgentIdentityProviderRef> identityProviders,
            @Nullable AgentSettings settings,
            @Nullable Boolean enabled,
            @Nullable Long createdAt,
            @Nullable Long updatedAt,
            @Nullable String clientSecret
    ) {
        /**
         * Links the agent to an identity provider by its identity string, with an optional
         * priority and selection rule.
         */
        public record AgentIdentityProviderRef(
                String identity,
                @Nullable Integer priority,
                @Nullable String selectionRule
        ) {}

        public record AgentSettings(
                @Nullable OAuthSettings oauth,
                @Nullable AgentTypeSettings agent,
                @Nullable SpiffeSettings spiffe
        ) {}

        public record OAuthSettings(
                @Nullable String clientId,
                @Nullable List<String> redirectUris,
                @Nullable String tokenEndpointAuthMethod,
                @Nullable JsonNode jwks,
                @Nullable String jwksUri,
                @Nullable List<String> grantTypes,
                @Nullable List<String> responseTypes,
                @Nullable List<String> scopes
        ) {}

        public record AgentTypeSettings(String agentType) {}

        /**
         * SPIFFE identity: trustDomain and subject are required, and NewAgent reuses this record
         * when an agent is created.
         */
        public record SpiffeSettings(
                String trustDomain,
                String subject,
                @Nullable String subjectMatchMode
        ) {}
    }
