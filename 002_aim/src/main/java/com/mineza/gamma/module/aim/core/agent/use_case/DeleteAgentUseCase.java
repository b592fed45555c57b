/*
 * Deletes an agent after resolving it by environment and id.
 */
package com.mineza.gamma.module.aim.core.agent.use_case;

import com.mineza.gamma.module.aim.core.agent.exception.AgentNotFoundException;
import com.mineza.gamma.module.aim.core.agent.model.Agent;
import com.mineza.gamma.module.aim.core.agent.port.repository.AgentRepository;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class DeleteAgentUseCase {

    private final AgentRepository agentRepository;

    public Output execute(Input input) {
        // The environment-scoped lookup gates deletion, since deleteById receives only the id. An
        // empty result throws AgentNotFoundException before any delete happens.
        Agent existing = agentRepository.findById(input.environmentId(), input.id()).orElseThrow(() -> new AgentNotFoundException(input.id()));
        agentRepository.deleteById(existing.id());
        return new Output();
    }

    public record Input(String environmentId, String id) {}

    public record Output() {}
}
