/*
 * Creates an agent by validating the command, resolving the source kind through the source lookup,
 * and deriving a slug that must not already exist in the environment. It then builds a new Agent
 * and returns what the repository saves. Each failing check throws before anything is written.
 */
package com.mineza.gamma.module.aim.core.agent.use_case;

import com.mineza.gamma.module.aim.core.agent.exception.AgentAlreadyExistsException;
import com.mineza.gamma.module.aim.core.agent.exception.InvalidAgentException;
import com.mineza.gamma.module.aim.core.agent.model.Agent;
import com.mineza.gamma.module.aim.core.agent.model.CreateAgentCommand;
import com.mineza.gamma.module.aim.core.agent.port.repository.AgentRepository;
import com.mineza.gamma.module.aim.core.shared.CatalogEntityId;
import com.mineza.gamma.module.aim.core.shared.port.CatalogSourceLookup;

import io.gravitee.apim.core.UseCase;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class CreateAgentUseCase {

    private final AgentRepository agentRepository;
    private final CatalogSourceLookup sourceLookup;

    public Output execute(Input input) {
        CreateAgentCommand command = input.command();
        // The definition check runs first, so a command missing both definition and sourceId
        // reports agent.input.invalid rather than sourceId.required.
        if (command.definition() == null) {
            throw new InvalidAgentException("agent.input.invalid", "sourceId and definition are required");
        }
        if (command.sourceId() == null || command.sourceId().isBlank()) {
            throw new InvalidAgentException("sourceId.required", "sourceId is required");
        }
        // An empty lookup result means the source id is unknown in this environment; the returned
        // kind is copied onto the new agent.
        String sourceKind = sourceLookup
            .findSourceKind(input.environmentId(), command.sourceId())
            .orElseThrow(() -> new InvalidAgentException("sourceId.unknown", "sourceId does not reference a known source"));

        String slug = CatalogEntityId.slugForCreate("agent", command.entityId(), command.definition().name());
        // Conflict check by slug within the environment; a match aborts creation, with the slug
        // carried in the exception.
        agentRepository
            .findBySlug(input.environmentId(), slug)
            .ifPresent(existing -> {
                throw new AgentAlreadyExistsException(slug);
            });

        // One instant feeds both creationDate and updateDate, so a new agent starts with equal
        // timestamps.
        Instant now = Instant.now();
        Agent agent = Agent
            .builder()
            .id(UUID.randomUUID().toString())
            .slug(slug)
            .sourceId(command.sourceId())
            .sourceKind(sourceKind)
            .parentId(null)
            .organizationId(input.organizationId())
            .environmentId(input.environmentId())
            .creationDate(now)
            .updateDate(now)
            .metadata(command.metadata())
            .definition(command.definition())
            .build();
        // The instance returned by save is what the caller gets, not the locally built one.
        return new Output(agentRepository.save(agent));
    }

    public record Input(CreateAgentCommand command, String organizationId, String environmentId) {}

    public record Output(Agent agent) {}
}
