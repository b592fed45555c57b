/*
 * Turns SPIFFE credentials on or off for an agent. execute fetches the agent, parses its subType
 * to refuse user-embedded agents, and then passes the flag and all three SPIFFE fields to the
 * agent client. Unlike the JWKS use case, no field is checked here, even when enabling.
 */
package com.mineza.gamma.module.aim.core.identity.use_case;

import com.mineza.gamma.module.aim.core.identity.exception.InvalidAgentRequestException;
import com.mineza.gamma.module.aim.core.identity.model.Agent;
import com.mineza.gamma.module.aim.core.identity.model.AgentType;
import com.mineza.gamma.module.aim.core.identity.port.service_provider.AmAgentClient;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

    /**
     * Sets SPIFFE credentials on an agent.
     * User-embedded agents have no SPIFFE configuration support.
     */
    @UseCase
    @AllArgsConstructor
    public class SetSpiffeConfigUseCase {

        private final AmAgentClient amAgentClient;

        public record Input(
                String orgId,
                String envId,
                String domainId,
                String agentId,
                boolean enabled,
                @Nullable String trustDomain,
                @Nullable String subject,
                @Nullable String subjectMatchMode
        ) {}

        public record Output(Agent agent) {}

        public Output execute(Input input) {
            var agent = amAgentClient.findAgent(input.orgId(), input.envId(), input.domainId(), input.agentId());
            // The subtype comes from the stored agent, not from the input, so the check reflects
            // the current record.
            var type = AgentType.parse(agent.subType());
            if (type == AgentType.USER_EMBEDDED) {
                throw new InvalidAgentRequestException("SPIFFE credentials are not supported for user-embedded agents");
            }
            // trustDomain, subject and subjectMatchMode may each be null and are forwarded exactly
            // as given.
            var updated = amAgentClient.setSpiffeConfig(
                    input.orgId(), input.envId(), input.domainId(), input.agentId(),
                    input.enabled(), input.trustDomain(), input.subject(), input.subjectMatchMode());
            return new Output(updated);
        }
    }
