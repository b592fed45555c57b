/*
 * Creates an MCP resource in an environment after validating its parent and source. The checks run
 * in a fixed order: parentId presence, parent lookup, sourceId presence, then source lookup. The
 * first check that fails decides the InvalidMcpResourceException code. The parent's slug feeds the
 * new slug through CatalogEntityId, and the source lookup supplies sourceKind. A record with a
 * random UUID is then saved and returned.
 */
package com.mineza.gamma.module.aim.core.mcp_resource.use_case;

import com.mineza.gamma.module.aim.core.mcp_resource.exception.InvalidMcpResourceException;
import com.mineza.gamma.module.aim.core.mcp_resource.model.CreateMcpResourceCommand;
import com.mineza.gamma.module.aim.core.mcp_resource.model.McpResource;
import com.mineza.gamma.module.aim.core.mcp_resource.port.repository.McpResourceRepository;
import com.mineza.gamma.module.aim.core.shared.CatalogEntityId;
import com.mineza.gamma.module.aim.core.shared.port.CatalogParentLookup;
import com.mineza.gamma.module.aim.core.shared.port.CatalogSourceLookup;

import io.gravitee.apim.core.UseCase;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class CreateMcpResourceUseCase {

    private final McpResourceRepository mcpResourceRepository;
    private final CatalogSourceLookup sourceLookup;
    private final CatalogParentLookup parentLookup;

    /**
     * Every check throws before anything is built or saved, so invalid input writes nothing.
     * Because parentId is checked first, a command missing both parentId and sourceId reports
     * "parentId.required".
     */
    public Output execute(Input input) {
        var command = input.command();
        if (command.parentId() == null) {
            throw new InvalidMcpResourceException("parentId.required", "parentId is required for this kind");
        }
        // A parentId that resolves to no parent gives "parentId.unknown".
        String parentSlug = parentLookup
            .findSlugById(input.environmentId(), command.parentId())
            .orElseThrow(() -> new InvalidMcpResourceException("parentId.unknown", "parentId does not reference a known parent"));
        // A whitespace-only sourceId counts as missing, e.g. "  " gives "sourceId.required", not
        // "sourceId.unknown".
        if (command.sourceId() == null || command.sourceId().isBlank()) {
            throw new InvalidMcpResourceException("sourceId.required", "sourceId is required");
        }
        String sourceKind = sourceLookup
            .findSourceKind(input.environmentId(), command.sourceId())
            .orElseThrow(() -> new InvalidMcpResourceException("sourceId.unknown", "sourceId does not reference a known source"));

        // One timestamp is used for both creationDate and updateDate, so a new resource starts
        // with them equal.
        Instant now = Instant.now();
        // The slug comes from the "mcp-resource" kind, the parent's slug, the optional entityId
        // and the definition name. The id is always freshly generated, never taken from the
        // command.
        McpResource resource = McpResource.builder()
            .id(UUID.randomUUID().toString())
            .slug(CatalogEntityId.childSlugForCreate("mcp-resource", parentSlug, command.entityId(), command.definition().name()))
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

        // Returns what the repository's save returns rather than the locally built instance.
        return new Output(mcpResourceRepository.save(resource));
    }

    public record Input(CreateMcpResourceCommand command, String organizationId, String environmentId) {}

    public record Output(McpResource resource) {}
}
