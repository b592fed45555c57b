/*
 * Converts upstream-auth values to and from the plain string-keyed maps kept in the proxy endpoint
 * configuration JSON. toConnectorMap writes a "type" discriminator plus that variant's fields, and
 * fromConnectorMap reads the same keys back, so the two methods must change together.
 * fromModelledConnectorMap sits in front of fromConnectorMap so that callers can skip connector
 * types that are not modelled instead of getting an exception.
 */
package com.mineza.gamma.module.aim.infra.service_provider.mcp;

import com.mineza.gamma.module.aim.core.mcp.model.McpUpstreamAuth;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Maps between {@link McpUpstreamAuth} domain types and the connector configuration maps
 * stored in the MCP proxy endpoint configuration JSON.
 */
public final class McpUpstreamAuthConnectorMapper {

    private McpUpstreamAuthConnectorMapper() {}

    /**
     * The switch has no default, so the compiler accepts it only while these cases cover every
     * McpUpstreamAuth variant; adding a variant breaks the build here until a case is added. A
     * null argument throws NullPointerException. Every branch returns a new mutable HashMap.
     */
    public static Map<String, Object> toConnectorMap(McpUpstreamAuth upstreamAuth) {
        return switch (upstreamAuth) {
            case McpUpstreamAuth.ApiKey apiKey -> {
                var m = new HashMap<String, Object>();
                m.put("type", "api-key");
                m.put("apiKeyHeader", apiKey.apiKeyHeader());
                m.put("apiKey", apiKey.apiKey());
                yield m;
            }
            case McpUpstreamAuth.Bearer bearer -> {
                var m = new HashMap<String, Object>();
                m.put("type", "bearer");
                m.put("token", bearer.token());
                yield m;
            }
            case McpUpstreamAuth.Basic basic -> {
                var m = new HashMap<String, Object>();
                m.put("type", "basic");
                m.put("username", basic.username());
                m.put("password", basic.password());
                yield m;
            }
            case McpUpstreamAuth.ElicitationOAuth oauth -> {
                var m = new HashMap<String, Object>();
                m.put("type", "elicitation-oauth");
                m.put("authorizeUrl", oauth.authorizeUrl());
                m.put("tokenUrl", oauth.tokenUrl());
                m.put("clientId", oauth.clientId());
                m.put("clientSecret", oauth.clientSecret());
                m.put("scopes", oauth.scopes());
                yield m;
            }
            // Passthrough carries only its type, and the map is copied into a HashMap so that
            // callers can add to it like the other results.
            case McpUpstreamAuth.Passthrough ignored -> new HashMap<>(Map.of("type", McpUpstreamAuth.PASSTHROUGH_TYPE));
        };
    }

    /** The upstream auth of a connector map whose type is one of {@link McpUpstreamAuth#TYPES}, else empty. */
    public static Optional<McpUpstreamAuth> fromModelledConnectorMap(Map<String, Object> connector) {
        // Checking TYPES first means a connector with an unknown, missing or non-string type gives
        // empty here, where fromConnectorMap would throw.
        return McpUpstreamAuth.TYPES.contains(connector.get("type")) ? Optional.of(fromConnectorMap(connector)) : Optional.empty();
    }

    /**
     * A missing key reaches the constructor as null. A non-string value throws ClassCastException,
     * and a null type throws NullPointerException when the switch runs.
     */
    public static McpUpstreamAuth fromConnectorMap(Map<String, Object> connector) {
        String type = (String) connector.get("type");
        return switch (type) {
            case "api-key" -> new McpUpstreamAuth.ApiKey(
                    (String) connector.get("apiKeyHeader"), (String) connector.get("apiKey"));
            case "bearer" -> new McpUpstreamAuth.Bearer((String) connector.get("token"));
            case "basic" ->
                new McpUpstreamAuth.Basic((String) connector.get("username"), (String) connector.get("password"));
            case "elicitation-oauth" -> new McpUpstreamAuth.ElicitationOAuth(
                    (String) connector.get("authorizeUrl"),
                    (String) connector.get("tokenUrl"),
                    (String) connector.get("clientId"),
                    (String) connector.get("clientSecret"),
                    (List<String>) connector.get("scopes"));
            case McpUpstreamAuth.PASSTHROUGH_TYPE -> new McpUpstreamAuth.Passthrough();
            // An unrecognised type, for example "oauth2", lands here and names the bad type in the
            // message.
            default -> throw new IllegalArgumentException("Unknown upstream auth type: " + type);
        };
    }
}
