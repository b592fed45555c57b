/*
 * Flattens a core import preview into a response for the REST layer. Enum values become their
 * constant names, the preview's server URL is exposed as targetUrl, and each plan is reduced to
 * its name, security type and validation name.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.mcp;

import com.mineza.gamma.module.aim.core.mcp.model.McpProxyImportPreview;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** Preview of an MCP proxy import. */
public record McpProxyImportPreviewResponse(
    String name,
    String version,
    @Nullable String description,
    String contextPath,
    String mode,
    @Nullable String targetUrl,
    boolean upstreamAuthProvided,
    List<PlanResponse> plans,
    int toolCount,
    int promptCount,
    int resourceCount) {
  /**
   * One plan of the previewed proxy.
   */
  public record PlanResponse(String name, String securityType, String validation) {}

  /**
   * Calls name() on mode, securityType and validation, so a null in any of them throws a
   * NullPointerException. The plan list comes back unmodifiable from Stream.toList().
   */
  public static McpProxyImportPreviewResponse from(McpProxyImportPreview preview) {
    return new McpProxyImportPreviewResponse(
        preview.name(),
        preview.version(),
        preview.description(),
        preview.contextPath(),
        preview.mode().name(),
        preview.serverUrl(),
        preview.upstreamAuthProvided(),
        preview.plans().stream()
            .map(plan -> new PlanResponse(
                plan.name(), plan.securityType().name(), plan.validation().name()))
            .toList(),
        preview.toolCount(),
        preview.promptCount(),
        preview.resourceCount());
  }
}
