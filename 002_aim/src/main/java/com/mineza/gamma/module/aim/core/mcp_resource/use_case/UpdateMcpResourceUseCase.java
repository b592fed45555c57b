/*
 * Replaces the editable fields of an existing MCP resource. It loads the current record first,
 * then validates the new sourceId and resolves its kind, then settles the parent, falling back to
 * the stored parentId when the command gives none. The slug is recomputed by CatalogEntityId from
 * the parent slug, the requested entityId, the current slug and the definition name. The record is
 * then rebuilt through applyUpdate and saved.
 */
package com.mineza.gamma.module.aim.core.mcp_resource.use_case;

import com.mineza.gamma.module.aim.core.mcp_resource.exception.InvalidMcpResourceException;
import com.mineza.gamma.module.aim.core.mcp_resource.exception.McpResourceNotFoundException;
import com.mineza.gamma.module.aim.core.mcp_resource.model.McpResource;
import com.mineza.gamma.module.aim.core.mcp_resource.model.UpdateMcpResourceCommand;
import com.mineza.gamma.module.aim.core.mcp_resource.port.repository.McpResourceRepository;
import com.mineza.gamma.module.aim.core.shared.CatalogEntityId;
import com.mineza.gamma.module.aim.core.shared.port.CatalogParentLookup;
import com.mineza.gamma.module.aim.core.shared.port.CatalogSourceLookup;

import io.gravitee.apim.core.UseCase;

import java.time.Instant;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class UpdateMcpResourceUseCase {

    private final McpResourceRepository mcpResourceRepository;
    private final CatalogSourceLookup sourceLookup;
    private final CatalogParentLookup parentLookup;

    public Output execute(Input input) {
        var command = input.command();
        // Loading comes first, so an unknown id yields not-found even when the command is also
        // invalid.
        var existing = mcpResourceRepository.findById(input.environmentId(), input.id()).orElseThrow(() -> new McpResourceNotFoundException(input.id()));
        // A whitespace-only sourceId counts as missing, matching the create rule.
        if (command.sourceId() == null || command.sourceId().isBlank()) {
            throw new InvalidMcpResourceException("sourceId.required", "sourceId is required");
        }
        String sourceKind = sourceLookup
            .findSourceKind(input.environmentId(), command.sourceId())
            .orElseThrow(() -> new InvalidMcpResourceException("sourceId.unknown", "sourceId does not reference a known source"));

        // Example: command parentId null and stored parentId p1 gives p1; if both are null, the
        // result is "parentId.required".
        String targetParentId = command.parentId() != null ? command.parentId() : existing.parentId();
        if (targetParentId == null) {
            throw new InvalidMcpResourceException("parentId.required", "parentId is required for this kind");
        }
        // Unlike create, a parent id that resolves to nothing is not rejected. The slug becomes
        // null, and that null is passed to childSlugForUpdate.
        String parentSlug = parentLookup.findSlugById(input.environmentId(), targetParentId).orElse(null);

        var updated = existing.applyUpdate(
            CatalogEntityId.childSlugForUpdate(
                "mcp-resource",
                parentSlug,
                command.entityId(),
                existing.slug(),
                command.definition().name()
            ),
            command.sourceId(),
            sourceKind,
            targetParentId,
            command.metadata(),
            command.definition(),
            Instant.now()
        );

        // Returns the repository's saved result; id, environment, organization and creationDate
        // come from the loaded record.
        return new Output(mcpResourceRepository.save(updated));
    }

    public record Input(String environmentId, String id, UpdateMcpResourceCommand command) {}

    public record Output(McpResource resource) {}
}
