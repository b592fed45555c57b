/*
 * Creates a catalog MCP tool after checking, in order, that its parent and source exist and that
 * its definition is valid, then saves it. The parent lookup yields the slug used to build the new
 * tool's slug, and the source lookup yields the source kind stored on the tool. Any failed check
 * throws InvalidMcpToolException before anything is saved.
 */
package com.mineza.gamma.module.aim.core.mcp_tool.use_case;

import com.mineza.gamma.module.aim.core.mcp_tool.domain_service.McpToolValidationDomainService;
import com.mineza.gamma.module.aim.core.mcp_tool.exception.InvalidMcpToolException;
import com.mineza.gamma.module.aim.core.mcp_tool.model.CreateMcpToolCommand;
import com.mineza.gamma.module.aim.core.mcp_tool.model.McpTool;
import com.mineza.gamma.module.aim.core.mcp_tool.port.repository.McpToolRepository;
import com.mineza.gamma.module.aim.core.shared.CatalogEntityId;
import com.mineza.gamma.module.aim.core.shared.port.CatalogParentLookup;
import com.mineza.gamma.module.aim.core.shared.port.CatalogSourceLookup;

import io.gravitee.apim.core.UseCase;

import java.time.Instant;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

@UseCase
@RequiredArgsConstructor
public class CreateMcpToolUseCase {

  private final McpToolRepository mcpToolRepository;
  private final McpToolValidationDomainService validation;
  private final CatalogSourceLookup sourceLookup;
  private final CatalogParentLookup parentLookup;

  public Output execute(Input input) {
    CreateMcpToolCommand c = input.command();

    // A null parentId is rejected before any lookup, so the parent lookup below never receives
    // null.
    if (c.parentId() == null) {
      throw new InvalidMcpToolException("parentId.required", "parentId is required for this kind");
    }
    // An unknown parent rejects the create, as an unknown source does.
    String parentSlug = parentLookup.findSlugById(input.environmentId(), c.parentId())
      .orElseThrow(
        () -> new InvalidMcpToolException("parentId.unknown", "parentId does not reference a known parent")
      );
    // A blank sourceId such as "  " is rejected here just like a null one.
    if (c.sourceId() == null || c.sourceId().isBlank()) throw new InvalidMcpToolException("sourceId.required", "sourceId is required");

    String sourceKind =
      sourceLookup.findSourceKind(input.environmentId(), c.sourceId())
        .orElseThrow(
          () -> new InvalidMcpToolException("sourceId.unknown", "sourceId does not reference a known source")
        );

    // Definition checks run only after both lookups succeed, so an unknown parent or source is
    // reported first.
    validation.validate(c.definition());
    validation.requireUsableName(c.definition().name());

    Instant now = Instant.now();
    // The id is a fresh random UUID; creation and update dates share one instant, so a new tool
    // has equal timestamps.
    McpTool tool = McpTool.builder()
      .id(UUID.randomUUID().toString())
      .slug(CatalogEntityId.childSlugForCreate("mcp-tool", parentSlug, c.entityId(), c.definition().name()))
      .sourceId(c.sourceId())
      .sourceKind(sourceKind)
      .parentId(c.parentId())
      .organizationId(input.organizationId())
      .environmentId(input.environmentId())
      .creationDate(now)
      .updateDate(now)
      .metadata(c.metadata())
      .definition(c.definition())
      .extensions(c.extensions())
      .build();
    return new Output(mcpToolRepository.save(tool));
  }

  public record Input(CreateMcpToolCommand command, String organizationId, String environmentId) {}

  public record Output(McpTool tool) {}
}
