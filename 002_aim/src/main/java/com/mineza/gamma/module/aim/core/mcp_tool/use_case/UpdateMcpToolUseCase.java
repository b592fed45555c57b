/*
 * Applies an update command to an existing MCP tool and saves the result. It loads the tool by
 * environment and id, requires a non-blank source id that the source lookup resolves to a kind,
 * validates the definition and its name, and takes the parent from the command or else from the
 * stored tool. The slug is recomputed by CatalogEntityId from the parent's slug, the command's
 * entity id, the stored slug and the new name, and the update date is set to now.
 */
package com.mineza.gamma.module.aim.core.mcp_tool.use_case;

import com.mineza.gamma.module.aim.core.mcp_tool.domain_service.McpToolValidationDomainService;
import com.mineza.gamma.module.aim.core.mcp_tool.exception.InvalidMcpToolException;
import com.mineza.gamma.module.aim.core.mcp_tool.exception.McpToolNotFoundException;
import com.mineza.gamma.module.aim.core.mcp_tool.model.McpTool;
import com.mineza.gamma.module.aim.core.mcp_tool.model.UpdateMcpToolCommand;
import com.mineza.gamma.module.aim.core.mcp_tool.port.repository.McpToolRepository;
import com.mineza.gamma.module.aim.core.shared.CatalogEntityId;
import com.mineza.gamma.module.aim.core.shared.port.CatalogParentLookup;
import com.mineza.gamma.module.aim.core.shared.port.CatalogSourceLookup;

import io.gravitee.apim.core.UseCase;

import java.time.Instant;

import lombok.RequiredArgsConstructor;

@UseCase
@RequiredArgsConstructor
public class UpdateMcpToolUseCase {

    private final McpToolRepository mcpToolRepository;
    private final McpToolValidationDomainService validation;
    private final CatalogSourceLookup sourceLookup;
    private final CatalogParentLookup parentLookup;

    public Output execute(Input input) {
        UpdateMcpToolCommand command = input.command();

        // The lookup comes first, so an unknown id fails with not-found before any command field
        // is checked.
        McpTool existing = mcpToolRepository.findById(input.environmentId(), input.id()).orElseThrow(() -> new McpToolNotFoundException(input.id()));

        // A null or blank source id is rejected before the source lookup is called.
        if (command.sourceId() == null || command.sourceId().isBlank()) {
            throw new InvalidMcpToolException("sourceId.required", "sourceId is required");
        }
        // The source kind comes from the lookup, not from the command; a source id it cannot
        // resolve fails as unknown.
        String sourceKind = sourceLookup
                .findSourceKind(input.environmentId(), command.sourceId())
                .orElseThrow(() -> new InvalidMcpToolException("sourceId.unknown", "sourceId does not reference a known source"));
        validation.validate(command.definition());
        validation.requireUsableName(command.definition().name());
        // A command without a parentId keeps the stored parent; the update is rejected only when
        // both are null.
        String parentId = command.parentId() != null ? command.parentId() : existing.parentId();
        if (parentId == null) {
            throw new InvalidMcpToolException("parentId.required", "parentId is required for this kind");
        }
        // A parent id with no known slug passes null on here rather than failing.
        String parentSlug = parentLookup.findSlugById(input.environmentId(), parentId).orElse(null);
        McpTool updated = existing.applyUpdate(
                CatalogEntityId.childSlugForUpdate("mcp-tool", parentSlug, command.entityId(), existing.slug(), command.definition().name()),
                command.sourceId(),
                sourceKind,
                parentId,
                command.metadata(),
                command.definition(),
                command.extensions(),
                Instant.now());
        return new Output(mcpToolRepository.save(updated));
    }

    public record Input(String environmentId, String id, UpdateMcpToolCommand command) {}

    public record Output(McpTool tool) {}
}
