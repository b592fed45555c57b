/*
 * Converts MCP tool records between two forms. The core model holds identifiers as strings and is
 * built with a builder. The catalog model holds them as UUIDs and is built by constructor. The two
 * instance methods copy the top-level fields and hand the nested definition and extensions to
 * static helpers, which convert annotations, the gateway mapping and its HTTP part. Each nested
 * helper returns null for null input, so an absent sub-record stays absent in either direction.
 * Callers reach the adapter through INSTANCE, since the constructor is private.
 */
package com.mineza.gamma.module.aim.infra.adapter.mcp_tool;

import com.mineza.gamma.module.aim.catalog.def.McpToolAnnotations;
import com.mineza.gamma.module.aim.catalog.def.McpToolDefinition;
import com.mineza.gamma.module.aim.catalog.def.McpToolExtensions;
import com.mineza.gamma.module.aim.catalog.def.McpToolGatewayMapping;
import com.mineza.gamma.module.aim.catalog.def.McpToolGatewayMappingHttp;
import com.mineza.gamma.module.aim.catalog.model.McpTool;

import java.util.UUID;

/**
 * Bidirectional adapter between the domain {@link com.mineza.gamma.module.aim.core.mcp_tool.model.McpTool} and the
 * catalog model {@link McpTool}, with nested record conversion between the two
 * parallel class hierarchies.
 */
public final class McpToolAdapter {

  /**
   * Single shared instance; the adapter has no instance fields, so one object serves every caller.
   */
  public static final McpToolAdapter INSTANCE = new McpToolAdapter();

  private McpToolAdapter() {}

  /**
   * Core to catalog: id must be UUID text, because UUID.fromString throws IllegalArgumentException
   * for malformed input. sourceId and parentId are parsed only when non-null and otherwise stay
   * null.
   */
  public McpTool toCatalog(com.mineza.gamma.module.aim.core.mcp_tool.model.McpTool tool) {
    return new McpTool(
      UUID.fromString(tool.id()),
      tool.slug(),
      tool.sourceId() != null ? UUID.fromString(tool.sourceId()) : null,
      tool.sourceKind(),
      tool.parentId() != null ? UUID.fromString(tool.parentId()) : null,
      tool.environmentId(),
      tool.organizationId(),
      tool.creationDate(),
      tool.updateDate(),
      tool.metadata(),
      toCatalogDefinition(tool.definition()),
      toCatalogExtensions(tool.extensions())
    );
  }

  /**
   * Reverses toCatalog. UUIDs are rendered by toString in lowercase, so a core id written with
   * uppercase hex comes back lowercased after a round trip.
   */
  public com.mineza.gamma.module.aim.core.mcp_tool.model.McpTool toCoreModel(McpTool item) {
    return com.mineza.gamma.module.aim.core.mcp_tool.model.McpTool.builder()
      .id(item.id().toString())
      .slug(item.slug())
      .sourceId(item.sourceId() != null ? item.sourceId().toString() : null)
      .sourceKind(item.sourceKind())
      .parentId(item.parentId() != null ? item.parentId().toString() : null)
      .environmentId(item.environmentId())
      .organizationId(item.organizationId())
      .creationDate(item.creationDate())
      .updateDate(item.updateDate())
      .metadata(item.metadata())
      .definition(toCoreDefinition(item.definition()))
      .extensions(toCoreExtensions(item.extensions()))
      .build();
  }

  // ── Definition (core ↔ catalog) ─────────────────────────────────────────────

  public static McpToolDefinition toCatalogDefinition(com.mineza.gamma.module.aim.core.mcp_tool.model.McpToolDefinition def) {
    // A null definition maps to null. Annotations are rebuilt field by field only when present, so
    // a definition without annotations keeps them null.
    if (def == null) return null;
    var annotations = def.annotations() == null ? null : new McpToolAnnotations(
      def.annotations().title(),
      def.annotations().readOnlyHint(),
      def.annotations().destructiveHint(),
      def.annotations().idempotentHint(),
      def.annotations().openWorldHint()
    );
    return new McpToolDefinition(
      def.name(),
      def.description(),
      def.inputSchema(),
      def.outputSchema(),
      annotations
    );
  }

  /**
   * Mirror of toCatalogDefinition with the same null handling; the schemas pass through
   * unconverted.
   */
  public static com.mineza.gamma.module.aim.core.mcp_tool.model.McpToolDefinition toCoreDefinition(McpToolDefinition def) {
    if (def == null) return null;
    var annotations = def.annotations() == null ? null : new com.mineza.gamma.module.aim.core.mcp_tool.model.McpToolAnnotations(
      def.annotations().title(),
      def.annotations().readOnlyHint(),
      def.annotations().destructiveHint(),
      def.annotations().idempotentHint(),
      def.annotations().openWorldHint()
    );
    return new com.mineza.gamma.module.aim.core.mcp_tool.model.McpToolDefinition(
      def.name(),
      def.description(),
      def.inputSchema(),
      def.outputSchema(),
      annotations
    );
  }

  // ── Extensions (core ↔ catalog) ─────────────────────────────────────────────

  private static McpToolExtensions toCatalogExtensions(com.mineza.gamma.module.aim.core.mcp_tool.model.McpToolExtensions ext) {
    // Null extensions stay null; referenceCost is copied and the mapping goes through
    // toCatalogMapping, which handles its own null.
    if (ext == null) return null;
    return new McpToolExtensions(ext.referenceCost(), toCatalogMapping(ext.gatewayMapping()));
  }

  private static com.mineza.gamma.module.aim.core.mcp_tool.model.McpToolExtensions toCoreExtensions(McpToolExtensions ext) {
    if (ext == null) return null;
    return new com.mineza.gamma.module.aim.core.mcp_tool.model.McpToolExtensions(
      ext.referenceCost(),
      toCoreMapping(ext.gatewayMapping())
    );
  }

  private static McpToolGatewayMapping toCatalogMapping(com.mineza.gamma.module.aim.core.mcp_tool.model.McpToolGatewayMapping mapping) {
    // A mapping whose http is null becomes a wrapper with null http, not a null mapping.
    if (mapping == null) return null;
    var http = mapping.http() == null ? null : new McpToolGatewayMappingHttp(
      mapping.http().method(),
      mapping.http().path(),
      mapping.http().contentType(),
      mapping.http().pathParams(),
      mapping.http().queryParams(),
      mapping.http().headers()
    );
    return new McpToolGatewayMapping(http);
  }

  private static com.mineza.gamma.module.aim.core.mcp_tool.model.McpToolGatewayMapping toCoreMapping(McpToolGatewayMapping mapping) {
    // Same rule toward core: null mapping gives null, a mapping without HTTP gives an empty
    // wrapper.
    if (mapping == null) return null;
    var http = mapping.http() == null ? null : new com.mineza.gamma.module.aim.core.mcp_tool.model.McpToolGatewayMappingHttp(
      mapping.http().method(),
      mapping.http().path(),
      mapping.http().contentType(),
      mapping.http().pathParams(),
      mapping.http().queryParams(),
      mapping.http().headers()
    );
    return new com.mineza.gamma.module.aim.core.mcp_tool.model.McpToolGatewayMapping(http);
  }
}
