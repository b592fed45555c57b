/*
 * Creates a prompt after validating its parent, then its source: a missing or unknown parentId
 * fails before sourceId is looked at. The parent lookup yields the slug that the new prompt's slug
 * builds on. The source lookup yields the source kind stored with the prompt. The entity gets a
 * random UUID and is saved, and the saved copy is returned.
 */
package com.mineza.gamma.module.aim.core.mcp_prompt.use_case;

import com.mineza.gamma.module.aim.core.mcp_prompt.exception.InvalidMcpPromptException;
import com.mineza.gamma.module.aim.core.mcp_prompt.model.CreateMcpPromptCommand;
import com.mineza.gamma.module.aim.core.mcp_prompt.model.McpPrompt;
import com.mineza.gamma.module.aim.core.mcp_prompt.port.repository.McpPromptRepository;
import com.mineza.gamma.module.aim.core.shared.CatalogEntityId;
import com.mineza.gamma.module.aim.core.shared.port.CatalogParentLookup;
import com.mineza.gamma.module.aim.core.shared.port.CatalogSourceLookup;

import io.gravitee.apim.core.UseCase;

import java.time.Instant;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

@UseCase
@RequiredArgsConstructor
public class CreateMcpPromptUseCase {

    private final McpPromptRepository mcpPromptRepository;
    private final CatalogSourceLookup sourceLookup;
    private final CatalogParentLookup parentLookup;

    public Output execute(Input input) {
        CreateMcpPromptCommand command = input.command();

        // There is no stored prompt to inherit a parent from, so a null parentId is rejected at
        // once.
        if (command.parentId() == null) {
            throw new InvalidMcpPromptException("parentId.required", "parentId is required for this kind");
        }
        // A parentId that resolves to no parent gives "parentId.unknown".
        String parentSlug = parentLookup
            .findSlugById(input.environmentId(), command.parentId())
            .orElseThrow(() -> new InvalidMcpPromptException("parentId.unknown", "parentId does not reference a known parent"));

        // A blank value counts as missing, so "  " fails with sourceId.required and never reaches
        // the lookup.
        if (command.sourceId() == null || command.sourceId().isBlank()) {
            throw new InvalidMcpPromptException("sourceId.required", "sourceId is required");
        }
        String sourceKind = sourceLookup
            .findSourceKind(input.environmentId(), command.sourceId())
            .orElseThrow(() -> new InvalidMcpPromptException("sourceId.unknown", "sourceId does not reference a known source"));

        // One Instant feeds both dates, so a new prompt starts with equal creation and update
        // dates.
        Instant now = Instant.now();
        McpPrompt entity = McpPrompt
            .builder()
            .id(UUID.randomUUID().toString())
            .slug(
                CatalogEntityId.childSlugForCreate(
                    "mcp-prompt",
                    parentSlug,
                    command.entityId(),
                    command.definition().name()
                )
            )
            .sourceId(command.sourceId())
            .sourceKind(sourceKind)
            .parentId(command.parentId())
            .organizationId(input.organizationId())
            .environmentId(input.environmentId())
            .creationDate(now)
            .updateDate(now)
            .metadata(command.metadata())
            .definition(command.definition())
            .build();

        // The repository's returned entity, not the locally built one, goes into Output.
        return new Output(mcpPromptRepository.save(entity));
    }

    public record Input(CreateMcpPromptCommand command, String organizationId, String environmentId) {}

    public record Output(McpPrompt prompt) {}
}
