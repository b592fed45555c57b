package com.mineza.gamma.module.aim.infra.adapter.mcp_server;

import com.mineza.gamma.module.aim.catalog.def.ServerInfo;
import com.mineza.gamma.module.aim.catalog.imports.McpDiscoverRequest;
import com.mineza.gamma.module.aim.catalog.imports.McpDiscoverResult;
import com.mineza.gamma.module.aim.catalog.imports.McpDiscoveryAuthRequiredException;
import com.mineza.gamma.module.aim.catalog.imports.McpDiscoveryClient;
import com.mineza.gamma.module.aim.catalog.imports.McpDiscoveryException;
import com.mineza.gamma.module.aim.catalog.imports.OAuthClientCredentials;
import com.mineza.gamma.module.aim.core.mcp_server.exception.InvalidMcpServerException;
import com.mineza.gamma.module.aim.core.mcp_server.model.DiscoveredServer;
import com.mineza.gamma.module.aim.core.mcp_server.model.McpServerDefinition;
import com.mineza.gamma.module.aim.core.mcp_server.model.McpServerExtensions;
import com.mineza.gamma.module.aim.core.mcp_server.port.service_provider.McpServerDiscovery;
import com.mineza.gamma.module.aim.infra.adapter.mcp_prompt.McpPromptAdapter;
import com.mineza.gamma.module.aim.infra.adapter.mcp_resource.McpResourceAdapter;
import com.mineza.gamma.module.aim.infra.adapter.mcp_tool.McpToolAdapter;

import java.util.List;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Outbound adapter implementing the Core {@link McpServerDiscovery} SPI by calling the wire
 * {@link McpDiscoveryClient}: it builds the wire discover request from the auth-shaped connection,
 * runs discovery and maps the result to the {@link DiscoveredServer} snapshot.
 */
@Component
@RequiredArgsConstructor
public class McpServerDiscoveryAdapter implements McpServerDiscovery {

    /**
     * Wire client that performs the actual discovery call.
     */
    private final McpDiscoveryClient discoveryClient;

    @Override
    public DiscoveredServer discover(final McpServerExtensions connection) {
        final McpDiscoverResult result;
        try {
            result = discoveryClient.discover(toDiscoverRequest(connection));
        } catch (final McpDiscoveryAuthRequiredException e) {
            // Authentication failures get their own error code, separate from the generic
            // discover.failed below.
            throw new InvalidMcpServerException("mcp.discovery.unauthorized", e.getMessage());
        } catch (final McpDiscoveryException e) {
            throw new InvalidMcpServerException("discover.failed", e.getMessage());
        }
        return toDiscoveredServer(result);
    }

    /**
     * Builds the wire discover request from the auth-shaped connection:
     * <ul>
     *   <li>oauth2 → {@link OAuthClientCredentials} (token URL, client id/secret, scope);</li>
     *   <li>a non-blank header name and value → the static auth header;</li>
     *   <li>anything else (none or partial credentials) → no auth material.</li>
     * </ul>
     */
    static McpDiscoverRequest toDiscoverRequest(final McpServerExtensions ext) {
        // The auth type is compared exactly and case-sensitively. When it is "oauth2", the
        // credentials take priority even if header fields are also set, and they are passed
        // without blank checks.
        if ("oauth2".equals(ext.authType())) {
            final var oauth = new OAuthClientCredentials(
                    ext.oauthClientId(),
                    ext.oauthClientSecret(),
                    ext.oauthTokenUrl(),
                    ext.oauthScope()
            );
            return new McpDiscoverRequest(ext.endpoint(), ext.transport(), null, null, oauth);
        }
        // Both header name and value must be non-blank. If only one is set, the request falls
        // through to no auth.
        if (hasText(ext.authHeaderName()) && hasText(ext.authHeaderValue())) {
            return new McpDiscoverRequest(
                    ext.endpoint(),
                    ext.transport(),
                    ext.authHeaderName(),
                    ext.authHeaderValue(),
                    null
            );
        }
        return new McpDiscoverRequest(ext.endpoint(), ext.transport(), null, null, null);
    }

    /**
     * Maps Core definitions to the wire discover result. Entity-typed lists are rebuilt
     * field-by-field in the wire schema.
     */
    public static McpDiscoverResult toDiscoverResult(final DiscoveredServer server) {
        // The definition is read without a null check, so a DiscoveredServer must always carry
        // one.
        final McpServerDefinition definition = server.definition();
        final ServerInfo serverInfo = definition.serverInfo() == null
                ? null
                : new ServerInfo(definition.serverInfo().name(), definition.serverInfo().version());
        // The tool, prompt and resource lists are mapped in that order to match the result's
        // constructor. Null lists stay null.
        return new McpDiscoverResult(
                serverInfo,
                definition.protocolVersion(),
                definition.capabilities(),
                definition.instructions(),
                mapEach(server.tools(), McpToolAdapter::toCatalogDefinition),
                mapEach(server.prompts(), McpPromptAdapter::toCatalogDefinition),
                mapEach(server.resources(), McpResourceAdapter::toCatalogDefinition)
        );
    }

    /**
     * Maps the wire discover result to the Core {@link DiscoveredServer}. Same field-by-field
     * rebuild in the other direction.
     */
    public static DiscoveredServer toDiscoveredServer(final McpDiscoverResult result) {
        // A null serverInfo on the wire stays null in core.
        final com.mineza.gamma.module.aim.core.mcp_server.
                model.ServerInfo serverInfo = result.serverInfo() == null
                ? null
                : new com.mineza.gamma.module.aim.core.mcp_server.model.ServerInfo(
                result.serverInfo().name(), result.serverInfo().version());
        final McpServerDefinition definition = new McpServerDefinition(
                serverInfo,
                result.protocolVersion(),
                result.capabilities(),
                result.instructions()
        );
        return new DiscoveredServer(
                definition,
                mapEach(result.tools(), McpToolAdapter::toCoreDefinition),
                mapEach(result.prompts(), McpPromptAdapter::toCoreDefinition),
                mapEach(result.resources(), McpResourceAdapter::toCoreDefinition)
        );
    }

    /**
     * Maps each element of a list, or returns {@code null} when the source list is {@code null}.
     */
    private static <W, C> List<C> mapEach(final List<W> wire, final Function<W, C> map) {
        // A null list yields null and an empty list yields an empty list, keeping "not reported"
        // apart from "none". Order is preserved. Stream.toList returns an unmodifiable list.
        return wire == null ? null : wire.stream().map(map).toList();
    }

    private static boolean hasText(final String value) {
        // Whitespace-only strings count as absent; for example, "  " is treated like null.
        return value != null && !value.isBlank();
    }

}
