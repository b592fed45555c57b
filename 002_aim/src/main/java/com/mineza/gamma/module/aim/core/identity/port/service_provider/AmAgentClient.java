/*
 * Outbound port for agent operations against the identity-management service, where every call is
 * scoped by organisation, environment and domain ids. Each call except deleteAgent returns an
 * Agent. The use cases put that Agent, unchanged, into their outputs.
 */
package com.mineza.gamma.module.aim.core.identity.port.service_provider;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.gamma.module.aim.core.identity.model.Agent;
import com.mineza.gamma.module.aim.core.identity.model.NewAgent;
import com.mineza.gamma.module.aim.core.identity.model.Page;

import org.jspecify.annotations.Nullable;

    public interface AmAgentClient {

        Page<Agent> listAgents(String orgId, String envId, String domainId, int page, int perPage);

        Agent findAgent(String orgId, String envId, String domainId, String agentId);

        Agent createAgent(String orgId, String envId, String domainId, NewAgent agent);

        Agent updateAgent(String orgId, String envId, String domainId, String agentId,
                          @Nullable String name, @Nullable String description);

        Agent setIdentityProvider(String orgId, String envId, String domainId, String agentId,
                                  @Nullable String idpId);

        /**
         * Takes the enabled flag and both JWKS forms together; SetJwksConfigUseCase validates them
         * before calling here.
         */
        Agent setJwksConfig(String orgId, String envId, String domainId, String agentId,
                            boolean enabled, @Nullable JsonNode jwks, @Nullable String jwksUri);

        /**
         * SetSpiffeConfigUseCase forwards its three SPIFFE fields here without checking them.
         */
        Agent setSpiffeConfig(String orgId, String envId, String domainId, String agentId,
                              boolean enabled, @Nullable String trustDomain, @Nullable String subject,
                              @Nullable String subjectMatchMode);

        void deleteAgent(String orgId, String envId, String domainId, String agentId);
    }
