package com.mineza.gamma.module.aim.core.mcp_tool.port.service_provider;

import org.jspecify.annotations.Nullable;

/**
 * Output port for creating (or resolving existing) APIM-migrated Sources on behalf of MCP tool import.
 */
public interface ApimApiSourceWriter {

  /**
   * Resolve the existing APIM-migrated source for {@code apiId}, or create a new one when none exists.
   *
   * @param environmentId  Environment id.
   * @param organizationId Organization id.
   * @param apiId          Gravitee API id.
   * @param apiName        Human-readable API name.
   * @param configuration  Plan / Security configuration for the source.
   * @return the existing or newly created source.
   */
  ApimApiSource resolveOrCreate(String environmentId, String organizationId, String apiId, String apiName, @Nullable String configuration);

  /** Minimal source info returned after resolve-or-create. */
  record ApimApiSource(String sourceId, String sourceKind) {
  }
}
