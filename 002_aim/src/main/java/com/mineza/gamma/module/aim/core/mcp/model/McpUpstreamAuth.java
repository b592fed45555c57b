package com.mineza.gamma.module.aim.core.mcp.model;

import com.mineza.gamma.module.aim.core.mcp.exception.InvalidMcpProxyRequestException;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jspecify.annotations.Nullable;

/** How an MCP proxy authenticates to its upstream server. */
public sealed interface McpUpstreamAuth {
  String API_KEY_TYPE = "api-key";
  String BEARER_TYPE = "bearer";
  String BASIC_TYPE = "basic";
  String ELICITATION_OAUTH_TYPE = "elicitation-oauth";
  String PASSTHROUGH_TYPE = "passthrough";
  String NONE_TYPE = "none";

  /**
   * Leaves out none on purpose: requireSupportedType accepts none separately, and the error
   * message names it apart.
   */
  Set<String> TYPES = Set.of(API_KEY_TYPE, BEARER_TYPE, BASIC_TYPE, ELICITATION_OAUTH_TYPE, PASSTHROUGH_TYPE);

  /**
   * @param upstreamAuth the raw upstream auth map
   * @return the map itself, or {@code null} when it is {@code null} or of type
   *     {@code none} or {@code passthrough}
   */
  static @Nullable Map<String, Object> proxyUpstreamAuth(@Nullable Map<String, Object> upstreamAuth) {
    // Returns null for none and passthrough, so no proxy-level auth is written. Any other type,
    // even an unsupported one, is returned unchanged.
    if (upstreamAuth == null || NONE_TYPE.equals(upstreamAuth.get("type")) || PASSTHROUGH_TYPE.equals(upstreamAuth.get("type"))) {
      return null;
    }
    return upstreamAuth;
  }

  /** Rejects a map whose type is neither {@code none} nor one of {@link #TYPES}. */
  static void requireSupportedType(Map<String, Object> upstreamAuth) {
    var type = upstreamAuth.get("type");
    // Rejects a missing type, a non-string type and an unknown name alike.
    if (!(type instanceof String name) || (!NONE_TYPE.equals(name) && !TYPES.contains(name))) {
      throw new InvalidMcpProxyRequestException(unsupportedType(type));
    }
  }

  static String unsupportedType(@Nullable Object type) {
    // TreeSet sorts the names, so the message order is stable even though Set.of has no fixed
    // iteration order.
    var supported = "none or one of " + new TreeSet<>(TYPES);
    // A null type gets the needs-a-type message. Any other value is echoed in brackets.
    return type == null ? "upstreamAuth needs a type: " + supported : "upstreamAuth type [" + type + "] is not supported: use " + supported;
  }

  /** Sends the API key in the configured header to the upstream. */
  record ApiKey(String apiKeyHeader, String apiKey) implements McpUpstreamAuth {}

  record Bearer(String token) implements McpUpstreamAuth {}

  record Basic(String username, String password) implements McpUpstreamAuth {}

  /**
   * @param authorizeUrl the upstream authorization endpoint
   * @param tokenUrl the upstream token endpoint
   * @param clientId the OAuth client id
   * @param clientSecret the OAuth client secret
   * @param scopes the requested scopes
   */
  record ElicitationOAuth(String authorizeUrl, String tokenUrl, String clientId, String clientSecret, List<String> scopes)
    implements McpUpstreamAuth {}

  /** Forwards the client's own credentials; no upstream auth policy is written for it. */
  record Passthrough() implements McpUpstreamAuth {}
}
