/*
 * Creates scopes in one AM domain and deletes one scope by its AM id; each CreatedScope pairs the
 * new id with a key, so callers can match results to their definitions.
 */
package com.mineza.gamma.module.aim.core.mcp.port.service_provider;

import java.util.List;

public interface AmMcpScopePort {

  List<CreatedScope> createScopes(
      String organizationId,
      String environmentId,
      String amDomainId,
      List<NewScopeDefinition> scopes
  );

  void deleteScope(String organizationId, String environmentId, String amDomainId, String amScopeId);

  record NewScopeDefinition(String key, String description) {}

  record CreatedScope(String id, String key) {}
}
