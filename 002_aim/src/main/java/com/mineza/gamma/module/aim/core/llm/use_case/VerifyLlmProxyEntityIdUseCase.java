/*
 * Checks a proposed LLM proxy name without writing anything. It derives the entity id from the
 * name, then reports why the name can't be used if it is invalid or its id is already taken in the
 * environment.
 */
package com.mineza.gamma.module.aim.core.llm.use_case;

import com.mineza.gamma.module.aim.core.llm.port.repository.LlmProxyRepository;
import com.mineza.gamma.module.aim.core.shared.ProxyEntityId;
import com.mineza.gamma.module.aim.core.shared.exception.InvalidProxyNameException;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Verifies whether a given name yields a valid entity id (LLM proxy id) that's still available in the current
 * environment.
 */
@UseCase
@AllArgsConstructor
public class VerifyLlmProxyEntityIdUseCase {

    private final LlmProxyRepository llmProxyRepository;

    public Output execute(Input input) {
        String entityId;
        try {
            // An invalid name yields no id and returns the exception message as the reason,
            // instead of throwing.
            entityId = ProxyEntityId.LLM.fromName(input.name());
        } catch (InvalidProxyNameException e) {
            return new Output(null, e.getMessage());
        }
        if (llmProxyRepository.existsByEntityId(entityId, input.executionContext().getEnvironmentId())) {
            return new Output(entityId, "An LLM proxy already uses the id \"" + entityId + "\" in this environment.");
        }
        return new Output(entityId, null);
    }

    public record Input(ExecutionContext executionContext, String name) {}

    public record Output(@Nullable String entityId, @Nullable String unavailableReason) {
        /**
         * True only when no reason was set; a taken id still returns the id, but with false.
         */
        public boolean available() {
            return unavailableReason == null;
        }
    }
}
