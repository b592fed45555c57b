/*
 * Enables or disables JWKS credentials on an agent. execute loads the agent first, uses its
 * subType to refuse user-embedded agents, checks the input only when enabling, and then forwards
 * everything to the agent client.
 */
package com.mineza.gamma.module.aim.core.identity.use_case;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.gamma.module.aim.core.identity.exception.InvalidAgentRequestException;
import com.mineza.gamma.module.aim.core.identity.model.Agent;
import com.mineza.gamma.module.aim.core.identity.model.AgentType;
import com.mineza.gamma.module.aim.core.identity.port.service_provider.AmAgentClient;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

    /**
     * Sets JWKS (key-pair) credentials on an agent.
     * User-embedded agents have no JWKS configuration support.
     */
    @UseCase
    @AllArgsConstructor
    public class SetJwksConfigUseCase {

        private final AmAgentClient amAgentClient;

        public record Input(
                String orgId,
                String envId,
                String domainId,
                String agentId,
                boolean enabled,
                @Nullable JsonNode jwks,
                @Nullable String jwksUri
        ) {}

        public record Output(Agent agent) {}

        public Output execute(Input input) {
            var agent = amAgentClient.findAgent(input.orgId(), input.envId(), input.domainId(), input.agentId());

            // User-embedded agents don't support JWKS configuration
            var type = AgentType.parse(agent.subType());
            // This check runs before input validation, so a user-embedded agent is refused even if
            // its jwks is malformed.
            if (type == AgentType.USER_EMBEDDED) {
                throw new InvalidAgentRequestException("JWKS credentials are not supported for user-embedded agents");
            }

            // When enabling, jwks must be a JSON object with a non-empty keys array
            boolean hasJwks = input.jwks() != null && !input.jwks().isNull();
            // A null or blank jwksUri counts as absent, and hasJwks above treats both Java null
            // and a JSON null node as no inline keys.
            boolean hasUri = input.jwksUri() != null && !input.jwksUri().isBlank();
            // The inline set is checked only when present, so enabling with jwksUri alone passes
            // here. For example, enabled=true with jwks {"keys":[]} throws.
            if (input.enabled() && hasJwks && !isValidJwks(input.jwks())) {
                throw new InvalidAgentRequestException("jwks must be an object with a non-empty 'keys' array");
            }
            // Enabling JWKS requires either an inline JWKS or a JWKS URI
            if (input.enabled() && !hasJwks && !hasUri) {
                // For example, enabled=true with jwks null and jwksUri "  " reaches this line and
                // is rejected.
                throw new InvalidAgentRequestException("Enabling JWKS requires jwks or jwksUri");
            }

            // Both fields are forwarded as given, even when only one is set or when disabling.
            var updated = amAgentClient.setJwksConfig(
                    input.orgId(), input.envId(), input.domainId(), input.agentId(),
                    input.enabled(), input.jwks(), input.jwksUri());
            return new Output(updated);
        }

        /**
         * Accepts only an object whose keys member is a non-empty array. {"keys":[{...}]} passes,
         * while a top-level array or {"keys":{}} fails.
         */
        private static boolean isValidJwks(JsonNode jwks) {
            if (!jwks.isObject()) {
                return false;
            }
            JsonNode keys = jwks.get("keys");
            return keys != null && keys.isArray() && keys.size() > 0;
        }
    }
