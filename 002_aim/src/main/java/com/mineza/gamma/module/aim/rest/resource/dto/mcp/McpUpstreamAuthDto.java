/*
 * Maps incoming JSON upstream-auth objects onto core credential types. Jackson picks the record
 * from the "type" property, Bean Validation checks its fields, and toCore builds the matching
 * McpUpstreamAuth variant. The sealed permits list and @JsonSubTypes name the same six records, so
 * a new variant must be added to both.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.mcp;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.mineza.gamma.module.aim.core.mcp.model.McpUpstreamAuth;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * DTO counterpart of {@link com.mineza.gamma.module.aim.core.mcp.model.McpUpstreamAuth}: JSON polymorphism by a
 * {@code "type"} discriminator. {@link None} means no upstream credential.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
  // Each name here is the literal a client sends in "type", so renaming one breaks existing
  // payloads.
  @JsonSubTypes.Type(value = McpUpstreamAuthDto.ApiKey.class, name = "api-key"),
  @JsonSubTypes.Type(value = McpUpstreamAuthDto.Bearer.class, name = "bearer"),
  @JsonSubTypes.Type(value = McpUpstreamAuthDto.Basic.class, name = "basic"),
  @JsonSubTypes.Type(value = McpUpstreamAuthDto.ElicitationOAuth.class, name = "elicitation-oauth"),
  @JsonSubTypes.Type(value = McpUpstreamAuthDto.Passthrough.class, name = "passthrough"),
  @JsonSubTypes.Type(value = McpUpstreamAuthDto.None.class, name = "none")
})
public sealed interface McpUpstreamAuthDto
    permits McpUpstreamAuthDto.ApiKey,
        McpUpstreamAuthDto.Bearer,
        McpUpstreamAuthDto.Basic,
        McpUpstreamAuthDto.ElicitationOAuth,
        McpUpstreamAuthDto.Passthrough,
        McpUpstreamAuthDto.None {

  // Only None returns null; callers must read a null result as "no upstream credential", not as an
  // error.
  @Nullable McpUpstreamAuth toCore();

  record ApiKey(@NotBlank String apiKeyHeader, @NotBlank String apiKey) implements McpUpstreamAuthDto {
    @Override
    public McpUpstreamAuth toCore() {
      return new McpUpstreamAuth.ApiKey(apiKeyHeader, apiKey);
    }
  }

  record Bearer(@NotBlank String token) implements McpUpstreamAuthDto {
    @Override
    public McpUpstreamAuth toCore() {
      return new McpUpstreamAuth.Bearer(token);
    }
  }

  record Basic(@NotBlank String username, @NotBlank String password) implements McpUpstreamAuthDto {
    @Override
    public McpUpstreamAuth toCore() {
      return new McpUpstreamAuth.Basic(username, password);
    }
  }

  // scopes must be a non-empty list with no blank entries; each field goes to the core record in
  // the same order.
  record ElicitationOAuth(
      @NotBlank String authorizeUrl,
      @NotBlank String tokenUrl,
      @NotBlank String clientId,
      @NotBlank String clientSecret,
      @NotEmpty List<@NotBlank String> scopes)
      implements McpUpstreamAuthDto {
    @Override
    public McpUpstreamAuth toCore() {
      return new McpUpstreamAuth.ElicitationOAuth(authorizeUrl, tokenUrl, clientId, clientSecret, scopes);
    }
  }

  record Passthrough() implements McpUpstreamAuthDto {
    @Override
    public McpUpstreamAuth toCore() {
      return new McpUpstreamAuth.Passthrough();
    }
  }

  /** No upstream credential configured. */
  record None() implements McpUpstreamAuthDto {
    @Override
    public @Nullable McpUpstreamAuth toCore() {
      // Returning null rather than a core object marks the absence of a credential. Passthrough,
      // by contrast, yields a core instance.
      return null;
    }
  }
}
