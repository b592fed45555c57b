/*
 * Request body for creating an agent; only name, which must be non-blank, and agentType, which
 * must be non-null, are required, and the other fields are optional settings.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.identity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.gamma.module.aim.core.identity.model.AgentType;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import org.jspecify.annotations.Nullable;

public record CreateAgentRequest(
        @NotBlank String name,
        @Nullable String description,
        @NotNull AgentType agentType,
        @Nullable List<String> redirectUris,
        @Nullable String clientId,
        @Nullable String idpId,
        @Nullable JsonNode jwks,
        @Nullable String jwksUri,
        @Nullable SpiffeConfig spiffe,
        @Nullable String cimdUrl
) {
    /**
     * Unlike the outer request, this nested record ignores unknown JSON properties; trustDomain
     * and subject are non-null under the package's null marking but have no validation constraint.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record SpiffeConfig(String trustDomain, String subject, @Nullable String subjectMatchMode) {}
}
