package com.mineza.gamma.module.aim.catalog.rest.validation;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.catalog.def.McpToolDefinition;
import com.mineza.gamma.module.aim.catalog.model.CatalogSource;
import com.mineza.gamma.module.aim.catalog.repository.CatalogSourceRepository;
import com.mineza.gamma.module.aim.catalog.rest.error.BadRequest;

import java.util.UUID;

/**
 * Static helpers for the creation constraints checked before a create operation persists an item.
 *
 * <p>Failed constraints throw {@link BadRequest} directly.
 */
public final class Validation {

  /** Maximum serialized size of an MCP tool definition's {@code inputSchema}: 64 KiB. */
  public static final int TOOL_INPUT_SCHEMA_MAX_BYTES = 64 * 1024;

  /**
   * One shared mapper for every call; it is never reconfigured after construction, so sharing it
   * across threads is fine.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private Validation() {}

  /**
   * Requires a non-null object/value.
   *
   * @param value       the value to check (null ⇒ reject)
   * @param code   short machine code of the error (e.g. {@code "definition.required"})
   * @param message verbatim error message
   */
  public static void requireNonNull(Object value, String code, String message) {
    if (value == null) {
      throw BadRequest.of(code, message);
    }
  }

  /** Requires a {@code parentId}. */
  public static void requireParentId(UUID parentId) {
    if (parentId == null) {
      throw BadRequest.of("parentId.required", "parentId is required for this kind");
    }
  }

  /**
   * Requires a known {@link CatalogSource} by id in the given environment.
   */
  public static CatalogSource requireKnownSource(String environmentId, UUID sourceId,
      CatalogSourceRepository sources) {
    if (sourceId == null) {
      throw BadRequest.of("sourceId.required", "sourceId is required");
    }
    return sources.findById(environmentId, sourceId)
        .orElseThrow(() -> BadRequest.of("sourceId.unknown", "sourceId does not reference a known source"));
  }

  /**
   * MCP-tool {@code definition} constraints: {@code definition.inputSchema} must serialize to
   * ≤ {@link #TOOL_INPUT_SCHEMA_MAX_BYTES} bytes.
   */
  public static void validateMcpTool(McpToolDefinition definition) {
    if (definition == null) {
      throw BadRequest.of("definition.required", "definition is required");
    }
    // A null inputSchema skips the size check entirely. Only a null definition is rejected.
    if (definition.inputSchema() != null) {
      int bytes;
      try {
        // Size is counted in serialized JSON bytes, not characters, so a multibyte character
        // counts more than once.
        bytes = MAPPER.writeValueAsBytes(definition.inputSchema()).length;
      } catch (JsonProcessingException e) {
        throw BadRequest.of("inputSchema.invalid",
            "inputSchema cannot be serialized: " + e.getMessage());
      }
      // The limit is inclusive: 65,536 bytes passes and 65,537 fails with the actual count in the
      // message.
      if (bytes > TOOL_INPUT_SCHEMA_MAX_BYTES) {
        throw BadRequest.of("inputSchema.too-large",
            "mcp-tool.definition.inputSchema must be <= " + TOOL_INPUT_SCHEMA_MAX_BYTES
                + " bytes (got " + bytes + ")");
      }
    }
  }

}
