package com.mineza.gamma.module.aim.catalog.imports;

import java.util.List;

/**
 * An integration template for one source service — the default base URL, auth type and request format to apply when
 * creating an integration from it — plus the model candidates the source offers for import (possibly an empty list).
 */
public record SourceIntegrationTemplate(
    String id,
    String sourceKind,
    String name,
    String description,
    String defaultBaseUrl,
    String authType,
    String headerName,
    String requestFormat,
    String pricingAsOf,
    List<ProviderModelCandidate> models) {
  /**
   * Returns a copy with the given header name.
   */
  public SourceIntegrationTemplate withHeaderName(final String headerName) {
    // Every other component is passed through unchanged. The models list is the same reference,
    // not a copy.
    return new SourceIntegrationTemplate(
      id,
      sourceKind,
      name,
      description,
      defaultBaseUrl,
      authType,
      headerName,
      requestFormat,
      pricingAsOf,
      models
    );
  }
}
