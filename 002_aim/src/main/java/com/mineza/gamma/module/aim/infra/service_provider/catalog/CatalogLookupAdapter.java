/*
 * Looks up an environment's catalog items by id, slug, API name or parent server, keeps only items
 * of the expected MCP type and turns them into the port's lookup records. Every tool lookup ends
 * in toCatalogTool, which adds an HTTP API mapping built from the tool's source and the workflow
 * sibling id from its metadata. Server lookups fill in defaults for a missing endpoint, transport
 * or name. Reads by slug and by API name go through CatalogReads, so a storage failure there
 * becomes a CatalogUnavailableException; reads by id and by server id call the repositories
 * directly.
 */
package com.mineza.gamma.module.aim.infra.service_provider.catalog;

import com.mineza.gamma.module.aim.catalog.def.McpServerExtensions;
import com.mineza.gamma.module.aim.catalog.def.McpToolExtensions;
import com.mineza.gamma.module.aim.catalog.def.McpToolGatewayMappingHttp;
import com.mineza.gamma.module.aim.core.source.model.ApimApiSourceDef;
import com.mineza.gamma.module.aim.catalog.model.McpPrompt;
import com.mineza.gamma.module.aim.catalog.model.McpResource;
import com.mineza.gamma.module.aim.catalog.model.McpServer;
import com.mineza.gamma.module.aim.catalog.model.McpTool;
import com.mineza.gamma.module.aim.catalog.repository.CatalogItemRepository;
import com.mineza.gamma.module.aim.catalog.repository.CatalogSourceRepository;
import com.mineza.gamma.module.aim.core.deployable.exception.InvalidCatalogReferenceException;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.CatalogLookupPort;
import com.mineza.gamma.module.aim.core.mcp_server.model.McpServerProtocolVersions;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Component;

/**
 * Resolves a studio's MCP items (tools, prompts, resources, servers) against this environment's catalog.
 */
@RequiredArgsConstructor
@Component
public class CatalogLookupAdapter implements CatalogLookupPort {

    /**
     * Transport reported for a server whose extensions name none.
     */
    private static final String DEFAULT_TRANSPORT = "streamable-http";

    /**
     * Item kind given to the repository when tools are read by slug or by parent server.
     */
    private static final String TOOL_KIND = "mcp-tool";

    /**
     * Page size for every paged read here, of sources as well as of items.
     */
    static final int TOOLS_PAGE_SIZE = 200;

    /**
     * Only sources of this kind are searched when tools are found by API name.
     */
    private static final String APIM_API_SOURCE_KIND = "apim.api";

    /**
     * Completes the CatalogUnavailableException message, which reads "The catalog could not be
     * read while " followed by this phrase.
     */
    private static final String RELINKING = "matching a studio's items to this environment's catalog";

    private final CatalogItemRepository catalogItemRepository;

    private final CatalogSourceRepository catalogSourceRepository;

    /**
     * An unknown id and an item of another kind under that id both give empty.
     */
    @Override
    public Optional<CatalogTool> findToolById(String environmentId, UUID id) {
        return catalogItemRepository
            .findById(environmentId, id)
            .filter(i -> i instanceof McpTool)
            .map(i -> (McpTool) i)
            .map(t -> toCatalogTool(environmentId, t));
    }

    /**
     * The type filter still drops any non-tool item the repository returns for the slug.
     */
    @Override
    public Optional<CatalogTool> findToolBySlug(String environmentId, String slug) {
        return CatalogReads.read(
            () -> catalogItemRepository.findBySlug(environmentId, TOOL_KIND, slug),
            RELINKING
        )
            .filter(i -> i instanceof McpTool)
            .map(i -> (McpTool) i)
            .map(t -> toCatalogTool(environmentId, t));
    }

    @Override
    public List<CatalogTool> findApiToolsByApiName(String environmentId, String apiName) {
        // The tools are found through the one APIM API source with that name, then that source's items; only
        // tools mapped to the API are kept.
        var sources = CatalogReads.sourcesNamed(
            catalogSourceRepository,
            environmentId,
            APIM_API_SOURCE_KIND,
            apiName,
            TOOLS_PAGE_SIZE,
            RELINKING
        );
        // Two sources named "orders" are refused with a count of 2 rather than having their tools
        // merged; no matching source gives an empty list, because the stream below is then empty.
        if (sources.size() > 1) {
            throw new InvalidCatalogReferenceException(
                InvalidCatalogReferenceException.Code.CATALOG_REFERENCE_AMBIGUOUS,
                "The API '" +
                apiName +
                "' the studio's tools are built from is ambiguous: " +
                sources.size() +
                " sources match in this environment."
            );
        }
        // The final filter drops tools that get no mapping: tools with a parent, tools without an
        // HTTP gateway mapping, and tools whose source is missing or is not an APIM API source.
        return sources
            .stream()
            .flatMap(source ->
                CatalogReads.allPages(page ->
                    CatalogReads.read(
                        () -> catalogItemRepository.findBySourceId(environmentId, source.id(), page, TOOLS_PAGE_SIZE),
                        RELINKING
                    )
                )
                    .stream()
            )
            .filter(i -> i instanceof McpTool)
            .map(i -> (McpTool) i)
            .map(t -> toCatalogTool(environmentId, t))
            .filter(t -> t.apiMapping() != null)
            .toList();
    }

    /**
     * These reads are not wrapped in CatalogReads.read, so a storage failure is rethrown as the
     * repository threw it.
     */
    @Override
    public List<CatalogTool> findToolsByServerId(String environmentId, UUID serverId) {
        // Every page of the server's tools is read.
        return CatalogReads.allPages(page ->
            catalogItemRepository.findByParentIdAndKind(environmentId, serverId, TOOL_KIND, page, TOOLS_PAGE_SIZE)
        )
            .stream()
            .filter(i -> i instanceof McpTool)
            .map(i -> (McpTool) i)
            .map(t -> toCatalogTool(environmentId, t))
            .toList();
    }

    /**
     * Both the API mapping and the workflow tool id may be null in the result.
     */
    private CatalogTool toCatalogTool(String environmentId, McpTool t) {
        return new CatalogTool(
            t.id(),
            t.slug(),
            t.parentId(),
            t.definition().name(),
            t.definition().description(),
            t.definition().inputSchema(),
            toApiToolMapping(environmentId, t),
            resolveWorkflowToolId(t)
        );
    }

    /**
     * The id of the tool's workflow sibling, stored as {@code workflowToolId} in the tool's metadata. Null when
     * it is absent, blank or not a UUID.
     */
    private static UUID resolveWorkflowToolId(McpTool tool) {
        // Without any metadata the tool has no workflow sibling.
        if (tool.metadata() == null) {
            return null;
        }
        var workflowToolId = (String) tool.metadata().get("workflowToolId");
        if (workflowToolId == null || workflowToolId.isBlank()) {
            return null;
        }
        // A malformed value such as "abc" makes UUID.fromString throw, and the tool then gets null
        // here instead of failing the whole lookup.
        try {
            return UUID.fromString(workflowToolId);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private @Nullable ApiToolMapping toApiToolMapping(String environmentId, McpTool t) {
        // Only tools without a parent get an API mapping; a child tool always gets null.
        if (t.parentId() != null) {
            return null;
        }
        McpToolExtensions ext = t.extensions();
        // The HTTP mapping is read only when both the extensions and their gateway mapping are
        // present.
        McpToolGatewayMappingHttp http = (ext != null && ext.gatewayMapping() != null)
            ? ext.gatewayMapping().http()
            : null;
        if (http == null) {
            return null;
        }
        // This source read is not wrapped in CatalogReads.read; a missing source leads to a null
        // mapping.
        var source = catalogSourceRepository.findById(environmentId, t.sourceId()).orElse(null);
        // The API id and name come only from an APIM API source definition; any other definition
        // gives no mapping.
        if (
            source != null &&
            source.definition() instanceof ApimApiSourceDef apim
        ) {
            // Copies the HTTP gateway mapping's call details and adds the tool's output schema.
            return new ApiToolMapping(
                t.sourceId(),
                apim.apiId(),
                apim.apiName(),
                http.method(),
                http.path(),
                http.contentType(),
                http.pathParams(),
                http.queryParams(),
                http.headers(),
                t.definition().outputSchema()
            );
        }
        return null;
    }

    /**
     * Empty for an unknown id or for an item that is not a prompt.
     */
    @Override
    public Optional<CatalogPrompt> findPromptById(String environmentId, UUID id) {
        return catalogItemRepository
            .findById(environmentId, id)
            .filter(i -> i instanceof McpPrompt)
            .map(i -> (McpPrompt) i)
            .map(p -> new CatalogPrompt(p.id(), p.parentId(), p.definition().name(), p.definition().description()));
    }

    /**
     * Empty for an unknown id or for an item that is not a resource.
     */
    @Override
    public Optional<CatalogResource> findResourceById(String environmentId, UUID id) {
        return catalogItemRepository
            .findById(environmentId, id)
            .filter(i -> i instanceof McpResource)
            .map(i -> (McpResource) i)
            .map(r ->
                new CatalogResource(r.id(), r.parentId(), r.definition().name(), r.definition().description())
            );
    }

    /**
     * Empty for an unknown id or for an item that is not a server.
     */
    @Override
    public Optional<CatalogServer> findServerById(String environmentId, UUID id) {
        return catalogItemRepository
            .findById(environmentId, id)
            .filter(i -> i instanceof McpServer)
            .map(i -> (McpServer) i)
            .map(s -> {
                McpServerExtensions ext = s.extensions();
                // A missing endpoint becomes an empty string, not null.
                String serverUrl = ext != null && ext.endpoint() != null ? ext.endpoint() : "";
                String transport = ext != null && ext.transport() != null ? ext.transport() : DEFAULT_TRANSPORT;
                String protocolVersion = s.definition() != null ? s.definition().protocolVersion() : null;
                // Without a definition or its server info, the server's id string serves as its
                // name.
                String name = s.definition() != null && s.definition().serverInfo() != null
                    ? s.definition().serverInfo().name()
                    : s.id().toString();
                // The configured versions may be null, and so may the declared version; both are
                // handed to McpServerProtocolVersions.effective.
                var configured = ext != null ? ext.protocolVersions() : null;
                return new CatalogServer(
                    s.id(),
                    name,
                    serverUrl,
                    transport,
                    protocolVersion,
                    McpServerProtocolVersions.effective(configured, protocolVersion),
                    ext != null ? ext.sharedConfiguration() : null
                );
            });
    }
}
