/*
 * Request to create an agent: name and agentType are required, while cimdUrl, spiffe, jwks or
 * jwksUri can optionally supply the credential or metadata source.
 */
package com.mineza.gamma.module.aim.core.identity.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.jspecify.annotations.Nullable;

    public record NewAgent(
            String name,
            @Nullable String description,
            AgentType agentType,
            @Nullable List<String> redirectUris,
            @Nullable String clientId,
            @Nullable String idpId,
            @Nullable JsonNode jwks,
            @Nullable String jwksUri,
            Agent.@Nullable SpiffeSettings spiffe,
            @Nullable String cimdUrl
    ) {}
