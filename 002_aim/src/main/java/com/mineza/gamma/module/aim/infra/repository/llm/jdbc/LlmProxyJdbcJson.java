package com.mineza.gamma.module.aim.infra.repository.llm.jdbc;

import org.jspecify.annotations.Nullable;

/**
 * JSON shapes persisted for LLM proxies through the JDBC repository. Nested records stay inside the JDBC
 * boundary; the adapter maps them to core types.
 */
@SuppressWarnings({"NullAway"})
public final class LlmProxyJdbcJson {

  // Never instantiated; the class only groups the record shapes persisted as JSON.
  private LlmProxyJdbcJson() {}

  /** Authentication settings; the secret fields are optional. */
  public record Auth(
      String type,
      @Nullable String headerName,
      @Nullable String apiKey,
      @Nullable String bearer,
      @Nullable String serviceAccountKey) {}

  /** Model governance settings. */
  public record Governance(
      String mode, String prefixPolicy, boolean aliasOnly, @Nullable String glob) {}

  /** Non-secret provider settings. */
  public record ProviderConfig(
      String type,
      @Nullable String projectId,
      @Nullable String location,
      @Nullable String publisher) {}

  /** Entrypoint path with an optional host. */
  public record EntrypointPath(String path, @Nullable String host, boolean overrideAccess) {}
}
