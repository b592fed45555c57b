/*
 * Loading runs before any validation, so an unknown id reports not found even when the command is
 * also invalid. Unlike create, the source is checked before the parent, and the parent may be
 * inherited from the stored prompt.
 */
package com.mineza.gamma.module.aim.core.mcp_prompt.use_case;

import com.mineza.gamma.module.aim.core.mcp_prompt.exception.InvalidMcpPromptException;
import com.mineza.gamma.module.aim.core.mcp_prompt.exception.McpPromptNotFoundException;
import com.mineza.gamma.module.aim.core.mcp_prompt.model.McpPrompt;
import com.mineza.gamma.module.aim.core.mcp_prompt.model.UpdateMcpPromptCommand;
import com.mineza.gamma.module.aim.core.mcp_prompt.port.repository.McpPromptRepository;
import com.mineza.gamma.module.aim.core.shared.CatalogEntityId;
import com.mineza.gamma.module.aim.core.shared.port.CatalogParentLookup;
import com.mineza.gamma.module.aim.core.shared.port.CatalogSourceLookup;

import io.gravitee.apim.core.UseCase;

import java.time.Instant;

import lombok.RequiredArgsConstructor;

/**
 * Update flow: load existing, revalidate sourceId, resolve the parent, recompute
 * the slug and save with a fresh update date.
 */
@UseCase
@RequiredArgsConstructor
public class UpdateMcpPromptUseCase {

    private final McpPromptRepository mcpPromptRepository;
    private final CatalogSourceLookup sourceLookup;
    private final CatalogParentLookup parentLookup;

    public Output execute(Input input) {
        UpdateMcpPromptCommand command = input.command();

        McpPrompt existing = mcpPromptRepository
            .findById(input.environmentId(), input.id())
            .orElseThrow(() -> new McpPromptNotFoundException(input.id()));

        if (command.sourceId() == null || command.sourceId().isBlank()) {
            throw new InvalidMcpPromptException("sourceId.required", "sourceId is required");
        }
        String sourceKind = sourceLookup
            .findSourceKind(input.environmentId(), command.sourceId())
            .orElseThrow(() -> new InvalidMcpPromptException("sourceId.unknown", "sourceId does not reference a known source"));

        // A null parentId keeps the stored parent: stored "p1" with a null command value stays
        // "p1", while a command value "p2" moves the prompt to "p2".
        String effectiveParentId = (command.parentId() != null) ? command.parentId() : existing.parentId();
        // Reached only when neither the command nor the stored prompt has a parent.
        if (effectiveParentId == null) {
            throw new InvalidMcpPromptException("parentId.required", "parentId is required for this kind");
        }
        // Unlike create, an unknown parent does not fail here: parentSlug becomes null and is
        // passed on to the slug helper.
        String parentSlug = parentLookup.findSlugById(input.environmentId(), effectiveParentId).orElse(null);

        // Unlike create, the helper also receives the stored slug, alongside the entityId and the
        // definition name.
        String newSlug = CatalogEntityId.childSlugForUpdate(
            "mcp-prompt",
            parentSlug,
            command.entityId(),
            existing.slug(),
            command.definition().name()
        );

        // The stored id, environment, organization and creation date carry over. Metadata and
        // definition are replaced wholesale, so a null metadata in the command clears the stored
        // metadata.
        McpPrompt updated = existing.applyUpdate(
            newSlug,
            command.sourceId(),
            sourceKind,
            effectiveParentId,
            command.metadata(),
            command.definition(),
            Instant.now()
        );

        return new Output(mcpPromptRepository.save(updated));
    }

    public record Input(String environmentId, String id, UpdateMcpPromptCommand command) {}

    public record Output(McpPrompt prompt) {}
}
