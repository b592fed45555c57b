/*
 * Updates an agent by validating the command, resolving the source kind and loading the existing
 * agent. It derives the slug from the command and the stored slug, then saves a copy made by
 * Agent.applyUpdate.
 */
package com.mineza.gamma.module.aim.core.agent.use_case;

import com.mineza.gamma.module.aim.core.agent.exception.AgentNotFoundException;
import com.mineza.gamma.module.aim.core.agent.exception.InvalidAgentException;
import com.mineza.gamma.module.aim.core.agent.model.Agent;
import com.mineza.gamma.module.aim.core.agent.model.UpdateAgentCommand;
import com.mineza.gamma.module.aim.core.agent.port.repository.AgentRepository;
import com.mineza.gamma.module.aim.core.shared.CatalogEntityId;
import com.mineza.gamma.module.aim.core.shared.port.CatalogSourceLookup;

import io.gravitee.apim.core.UseCase;

import java.time.Instant;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class UpdateAgentUseCase {

    private final AgentRepository agentRepository;
    private final CatalogSourceLookup sourceLookup;

    public Output execute(Input input) {
        UpdateAgentCommand command = input.command();
        // Same checks and error codes as creation, with the definition check first.
        if (command.definition() == null) {
            throw new InvalidAgentException("agent.input.invalid", "sourceId and definition are required");
        }
        if (command.sourceId() == null || command.sourceId().isBlank()) {
            throw new InvalidAgentException("sourceId.required", "sourceId is required");
        }
        // The source is checked before the agent is loaded, so an unknown source id is reported
        // even when the agent id does not exist.
        String sourceKind = sourceLookup
            .findSourceKind(input.environmentId(), command.sourceId())
            .orElseThrow(() -> new InvalidAgentException("sourceId.unknown", "sourceId does not reference a known source"));

        Agent existing = agentRepository.findById(input.environmentId(), input.id()).orElseThrow(() -> new AgentNotFoundException(input.id()));

        // slugForUpdate also receives the stored slug alongside the requested entityId and the new
        // definition name.
        String slug = CatalogEntityId.slugForUpdate("agent", command.entityId(), existing.slug(), command.definition().name());
        // applyUpdate keeps id, parentId, environment, organization and creationDate from the
        // stored agent and sets updateDate to now.
        Agent updated = existing.applyUpdate(
            slug,
            command.sourceId(),
            sourceKind,
            command.metadata(),
            command.definition(),
            Instant.now()
        );
        return new Output(agentRepository.save(updated));
    }

    public record Input(String environmentId, String id, UpdateAgentCommand command) {}

    public record Output(Agent agent) {}
}
