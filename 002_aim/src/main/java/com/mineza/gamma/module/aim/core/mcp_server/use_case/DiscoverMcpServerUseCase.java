/*
 * Turns the probe input into an McpServerExtensions connection and hands it to the
 * McpServerDiscovery port. The port's DiscoveredServer is returned unchanged, and nothing is
 * saved.
 */
package com.mineza.gamma.module.aim.core.mcp_server.use_case;

import com.mineza.gamma.module.aim.core.mcp_server.model.DiscoveredServer;
import com.mineza.gamma.module.aim.core.mcp_server.model.McpServerExtensions;
import com.mineza.gamma.module.aim.core.mcp_server.port.service_provider.McpServerDiscovery;

import io.gravitee.apim.core.UseCase;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Stateless discovery probe: given connection settings, return what the MCP server declares, but
 * write nothing.
 */
@UseCase
@RequiredArgsConstructor
public class DiscoverMcpServerUseCase {

  private final McpServerDiscovery mcpServerDiscovery;

  public Output execute(Input input) {
    return new Output(mcpServerDiscovery.discover(toConnection(input)));
  }

  private static McpServerExtensions toConnection(Input input) {
    OAuth oauth = input.oauth();
    // Without OAuth the auth type stays null, and only the auth header name and value are carried.
    // All four OAuth slots are null.
    if (oauth == null) {
      return new McpServerExtensions(
          null,
          input.transport(),
          input.endpoint(),
          null,
          null,
          input.authHeaderName(),
          input.authHeaderValue(),
          null,
          null,
          null,
          null);
    }
    // With OAuth the auth type is "oauth2", and any authHeaderName or authHeaderValue in the input
    // is dropped. scope may be null.
    return new McpServerExtensions(
        null,
        input.transport(),
        input.endpoint(),
        null,
        "oauth2",
        null,
        null,
        oauth.clientId(),
        oauth.tokenUrl(),
        oauth.scope(),
        oauth.clientSecret());
  }

  /** OAuth client_credentials credentials. */
  public record OAuth(
      String clientId, String clientSecret, String tokenUrl, @Nullable String scope) {}

  /**
   * endpoint and transport are passed to the connection as given; no check is made here that they
   * are present.
   */
  public record Input(
      String endpoint,
      String transport,
      @Nullable String authHeaderName,
      @Nullable String authHeaderValue,
      @Nullable OAuth oauth) {}

  public record Output(DiscoveredServer server) {}
}
