/*
 * Loads one agent by environment and id and turns an empty repository result into
 * AgentNotFoundException.
 */
package com.mineza.gamma.module.aim.core.agent.use_case;

import com.mineza.gamma.module.aim.core.agent.exception.AgentNotFoundException;
import com.mineza.gamma.module.aim.core.agent.model.Agent;
import com.mineza.gamma.module.aim.core.agent.port.repository.AgentRepository;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class GetAgentUseCase {

    private final AgentRepository agentRepository;

    public Output execute(Input input) {
        // The exception carries only the requested id, not the environment.
        Agent agent = agentRepository.findById(input.environmentId(), input.id()).orElseThrow(() -> new AgentNotFoundException(input.id()));
        return new Output(agent);
    }

    public record Input(String environmentId, String id) {}

    public record Output(Agent agent) {}
}
