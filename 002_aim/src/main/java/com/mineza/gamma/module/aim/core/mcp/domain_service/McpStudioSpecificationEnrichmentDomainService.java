/*
 * Turns a raw Studio specification, which lists catalog tool, prompt and resource ids, into the
 * backends it needs and an enriched specification. Each tool, prompt and resource in the enriched
 * specification names its backend. Backends come from three lookups: the parent MCP servers of all
 * items, the API sources of API-mapped tools with a resolvable HTTP target, and one backend per
 * workflow tool carrying its assembled Arazzo bundle. `enrich` derives backends first and then
 * builds a source-id-to-name map from them, which the tool, prompt and resource enrichers use to
 * fill in each backendRef. The public validators reject duplicate backend names, duplicate
 * effective tool names and upstreamAuth keys for unknown sources, each by throwing
 * InvalidMcpProxyRequestException.
 */
package com.mineza.gamma.module.aim.core.mcp.domain_service;

import com.mineza.common.mcp.spec.McpProtocolVersion;
import com.mineza.gamma.module.aim.core.mcp.exception.InvalidMcpProxyRequestException;
import com.mineza.gamma.module.aim.core.mcp.model.DerivedMcpStudioBackend;
import com.mineza.gamma.module.aim.core.mcp.model.McpStudioBackend;
import com.mineza.gamma.module.aim.core.mcp.model.McpStudioBackendKind;
import com.mineza.gamma.module.aim.core.mcp.model.McpStudioEnrichedSpec;
import com.mineza.gamma.module.aim.core.mcp.model.McpStudioEnrichedSpec.EnrichedPrompt;
import com.mineza.gamma.module.aim.core.mcp.model.McpStudioEnrichedSpec.EnrichedResource;
import com.mineza.gamma.module.aim.core.mcp.model.McpStudioEnrichedSpec.EnrichedTool;
import com.mineza.gamma.module.aim.core.mcp.model.McpStudioEnrichedSpec.HttpToolMapping;
import com.mineza.gamma.module.aim.core.mcp.model.McpStudioRawSpecification;
import com.mineza.gamma.module.aim.core.mcp.model.McpUpstreamAuth;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.ApiEntrypointLookupPort;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.CatalogLookupPort;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.CatalogLookupPort.ApiToolMapping;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.CatalogLookupPort.CatalogPrompt;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.CatalogLookupPort.CatalogResource;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.CatalogLookupPort.CatalogServer;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.CatalogLookupPort.CatalogTool;
import com.mineza.gamma.module.aim.core.workflow.port.service_provider.WorkflowArazzoBundlePort;

import io.gravitee.apim.core.DomainService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Derives the backends a Studio specification needs — one per MCP proxy
 * source, one per API source of API-mapped tools, and one per workflow
 * tool — and enriches each tool/prompt/resource with the backendRef of its
 * owning backend.
 */
@DomainService
@RequiredArgsConstructor
public class McpStudioSpecificationEnrichmentDomainService {

    /**
     * Resolves catalog tools, prompts, resources and servers by id within an environment; the
     * methods below call it repeatedly for the same tool ids.
     */
    private final CatalogLookupPort catalogLookupPort;
    /**
     * Resolves an API id to its HTTP target; an empty result makes the API produce no backend.
     */
    private final ApiEntrypointLookupPort apiEntrypointLookupPort;
    /**
     * Assembles the Arazzo bundle carried by a workflow backend.
     */
    private final WorkflowArazzoBundlePort workflowArazzoBundlePort;

    /**
     * The enriched specification plus the backends derived from it.
     */
    public record Result(
        McpStudioEnrichedSpec enrichedSpec,
        List<DerivedMcpStudioBackend> backends
    ) {}

    /**
     * Derives the backends of a specification — one per MCP proxy source, one
     * per API source of API-mapped tools, one per workflow tool — then
     * enriches the specification. {@code upstreamAuth} in
     * {@code authByCatalogSourceId} is attached to the backend of the
     * matching catalog source.
     */
    public Result enrich(
        McpStudioRawSpecification spec,
        Map<UUID, McpUpstreamAuth> authByCatalogSourceId,
        String orgId,
        String envId
    ) {
        // Backends must exist before enrichment, because every backendRef is looked up by the
        // catalog source ids of these backends.
        var backends = deriveBackends(spec, authByCatalogSourceId, orgId, envId);
        var enrichedSpec = enrichSpec(spec, backends, envId);
        return new Result(enrichedSpec, backends);
    }

    /**
     * Derives the backends of a specification: one per MCP proxy source
     * (distinct parents of its tools/prompts/resources), one per API source of
     * API-mapped tools, and one per workflow tool (backend
     * "aim-workflow-&lt;toolId&gt;", carrying the Arazzo bundle). Each backend
     * optionally carries the {@code upstreamAuth} of its catalog source. Order
     * is deterministic: MCP proxy backends first, then HTTP backends, then
     * workflow backends in tool order.
     */
    public List<DerivedMcpStudioBackend> deriveBackends(
        McpStudioRawSpecification spec,
        Map<UUID, McpUpstreamAuth> authByCatalogSourceId,
        String organizationId,
        String environmentId
    ) {
        // Insertion order is kept, so servers appear in the order first met: tool parents, then
        // prompt parents, then resource parents.
        var servers = new LinkedHashMap<UUID, CatalogServer>();
        collectServersForItems(
            spec.toolIds(),
            environmentId,
            servers,
            id -> catalogLookupPort.findToolById(environmentId, id).map(CatalogTool::parentId)
        );
        collectServersForItems(
            spec.promptIds(),
            environmentId,
            servers,
            id ->
                catalogLookupPort
                    .findPromptById(environmentId, id)
                    .map(CatalogPrompt::parentId)
        );
        collectServersForItems(
            spec.resourceIds(),
            environmentId,
            servers,
            id ->
                catalogLookupPort
                    .findResourceById(environmentId, id)
                    .map(CatalogResource::parentId)
        );

        // These streams are lazy. The lookups for HTTP and workflow backends run eagerly in their
        // helpers, and the proxy mapping runs when toList consumes the concatenation.
        var mcpProxyBackends = servers
            .values()
            .stream()
            .map(server -> toBackend(server, authByCatalogSourceId));
        var mcpHttpBackends = deriveHttpBackends(
            spec.toolIds(),
            organizationId,
            environmentId,
            authByCatalogSourceId
        ).stream();
        var mcpWorkflowBackends = deriveWorkflowBackends(
            spec.toolIds(),
            organizationId,
            environmentId
        ).stream();
        // For example, tools from server S, an API-mapped tool on source A, and a workflow tool T
        // yield [S's backend, A's backend, "aim-workflow-T"].
        var backends = Stream.concat(
            Stream.concat(mcpProxyBackends, mcpHttpBackends),
            mcpWorkflowBackends
        ).toList();
        // Names come from server names, API names and workflow tool ids. A clash between any of
        // them rejects the whole specification.
        validateUniqueBackendNames(backends);
        return backends;
    }

    /** Prefix of the names reserved for workflow backends. */
    static final String WORKFLOW_BACKEND_NAME_PREFIX = "aim-workflow-";

    /**
     * Walks the tool ids in order. Tools that are not found or have no workflowToolId are skipped.
     */
    private List<DerivedMcpStudioBackend> deriveWorkflowBackends(
        List<UUID> toolIds,
        String organizationId,
        String environmentId
    ) {
        var backends = new ArrayList<DerivedMcpStudioBackend>();
        for (var toolId : toolIds) {
            var tool = catalogLookupPort.findToolById(environmentId, toolId).orElse(null);
            if (tool == null || tool.workflowToolId() == null) {
                continue;
            }
            // Each workflow tool gets its own bundle, even when two tools share the same
            // workflowToolId.
            var bundle = workflowArazzoBundlePort.assemble(
                organizationId,
                environmentId,
                tool.workflowToolId()
            );
            // The auth map is not an input here, so a workflow backend never carries upstreamAuth.
            // A tool id listed twice yields two backends with the same name, which
            // validateUniqueBackendNames then rejects.
            backends.add(
                new DerivedMcpStudioBackend(
                    workflowBackendName(toolId),
                    workflowBackendCatalogSourceId(environmentId, toolId),
                    null,
                    null,
                    null,
                    McpStudioBackendKind.MCP_WORKFLOW,
                    bundle
                )
            );
        }
        return backends;
    }

    /**
     * For example, tool id 1b4e28ba-2fa1-11d2-883f-0016d3cca427 gives
     * "aim-workflow-1b4e28ba-2fa1-11d2-883f-0016d3cca427". enrichTools uses the same name as
     * backendRef, which keeps the two sides aligned.
     */
    public static String workflowBackendName(UUID catalogToolId) {
        return WORKFLOW_BACKEND_NAME_PREFIX + catalogToolId;
    }

    /**
     * A deterministic, environment-scoped uuid for the workflow backend of a
     * tool.
     */
    public static UUID workflowBackendCatalogSourceId(String environmentId, UUID catalogToolId) {
        // Builds a name-based UUID from the prefix, tool id and environment id in UTF-8. The same
        // tool in the same environment always maps to the same id, while another environment
        // yields a different one.
        return UUID.nameUUIDFromBytes(
            (WORKFLOW_BACKEND_NAME_PREFIX + catalogToolId + environmentId).getBytes(
                StandardCharsets.UTF_8
            )
        );
    }

    /**
     * Distinct api catalog sourceIds referenced by the spec's tools.
     */
    public Set<UUID> referencedApiSourceIds(List<UUID> toolIds, String environmentId) {
        // Includes an API source even when its HTTP target cannot be resolved, so upstreamAuth for
        // it is still accepted. The set is unordered.
        var ids = new HashSet<UUID>();
        for (var toolId : toolIds) {
            catalogLookupPort
                .findToolById(environmentId, toolId)
                .map(CatalogTool::apiMapping)
                .ifPresent(api -> ids.add(api.sourceId()));
        }
        return ids;
    }

    /**
     * Rejects an {@code upstreamAuth} entry keyed by a catalogSourceId that is
     * neither the source of a derived backend nor an API source referenced by
     * any tool.
     */
    public void validateUpstreamAuthCatalogSourceIds(
        Set<UUID> authCatalogSourceIds,
        List<DerivedMcpStudioBackend> derivedBackends,
        Set<UUID> referencedApiSourceIds
    ) {
        // The known ids are every referenced API source plus every derived backend source,
        // including workflow backend ids.
        var known = new HashSet<>(referencedApiSourceIds);
        derivedBackends.forEach(backend -> known.add(backend.catalogSourceId()));
        // For example, an auth map keyed by {S, X}, where S is a derived server backend and X is
        // referenced nowhere, fails with a message naming X.
        var unknown = authCatalogSourceIds
            .stream()
            .filter(id -> !known.contains(id))
            .toList();
        if (!unknown.isEmpty()) {
            throw new InvalidMcpProxyRequestException(
                "upstreamAuth references unknown catalogSourceId(s): " +
                unknown.stream().map(UUID::toString).collect(Collectors.joining(", "))
            );
        }
    }

    /**
     * Rejects two tools that resolve to the same effective name (the alias
     * when not blank, else the tool name).
     */
    public void validateUniqueEffectiveToolNames(McpStudioEnrichedSpec enrichedSpec) {
        // The alias wins unless it is null or blank. So a tool aliased "search" and another tool
        // named "search" with a blank alias both count as "search", and the spec is rejected.
        var duplicates = enrichedSpec
            .tools()
            .stream()
            .map(tool ->
                tool.alias() != null && !tool.alias().isBlank() ? tool.alias() : tool.name()
            )
            .collect(java.util.stream.Collectors.groupingBy(name -> name, java.util.stream.Collectors.counting()))
            .entrySet()
            .stream()
            .filter(e -> e.getValue() > 1)
            .map(Map.Entry::getKey)
            .toList();
        if (!duplicates.isEmpty()) {
            throw new InvalidMcpProxyRequestException(
                "Duplicate effective tool names: " + String.join(", ", duplicates)
            );
        }
    }

    /**
     * Collectors.toMap throws IllegalStateException if two backends share a catalog source id.
     * Keys are string forms of the ids, matching how the enrichers look them up.
     */
    private McpStudioEnrichedSpec enrichSpec(
        McpStudioRawSpecification spec,
        List<? extends McpStudioBackend> backends,
        String environmentId
    ) {
        // Backend names keyed by their catalog source id.
        var backendRefBySourceId = backends
            .stream()
            .collect(
                Collectors.toMap(
                    b -> b.catalogSourceId().toString(),
                    McpStudioBackend::name
                )
            );
        // Backend refs are derived from the backend list, so the emitted
        // spec is internally consistent by construction.
        var tools = enrichTools(
            spec.toolIds(),
            spec.toolAliases(),
            environmentId,
            backendRefBySourceId
        );
        // Prompts and resources always resolve through their parent server id. A prompt or
        // resource not found in the catalog is dropped.
        var prompts = enrichPrompts(
            spec.promptIds(),
            environmentId,
            backendRefBySourceId
        );
        var resources = enrichResources(
            spec.resourceIds(),
            environmentId,
            backendRefBySourceId
        );
        return new McpStudioEnrichedSpec(tools, prompts, resources);
    }

    /**
     * Derives one HTTP backend per distinct API source referenced by the
     * spec's tools, targeting the API's resolved HTTP entrypoint. APIs without
     * a resolvable target are skipped.
     */
    private List<DerivedMcpStudioBackend> deriveHttpBackends(
        List<UUID> toolIds,
        String organizationId,
        String environmentId,
        Map<UUID, McpUpstreamAuth> authByCatalogSourceId
    ) {
        // putIfAbsent keeps the first tool's mapping for each source, so apiId and apiName come
        // from the earliest tool that references that source.
        var sources = new LinkedHashMap<UUID, ApiToolMapping>();
        for (var toolId : toolIds) {
            catalogLookupPort
                .findToolById(environmentId, toolId)
                .map(CatalogTool::apiMapping)
                .ifPresent(api -> sources.putIfAbsent(api.sourceId(), api));
        }
        var backends = new ArrayList<DerivedMcpStudioBackend>();
        // Iterates in first-reference order, so HTTP backends follow tool order.
        for (var api : sources.values()) {
            var target = apiEntrypointLookupPort
                .resolveHttpTarget(organizationId, environmentId, api.apiId())
                .orElse(null);
            // A skipped API has no backend, so its tools later get an empty backendRef.
            if (target == null) {
                continue;
            }
            // The auth is keyed by the API catalog source id, not the API id.
            var upstreamAuth = authByCatalogSourceId.get(api.sourceId());
            backends.add(
                new DerivedMcpStudioBackend(
                    api.apiName(),
                    api.sourceId(),
                    target,
                    null,
                    upstreamAuth,
                    McpStudioBackendKind.MCP_HTTP
                )
            );
        }
        return backends;
    }

    /**
     * The filter skips the server lookup when the parent is already collected. A parent whose
     * server is not found is never stored, so it is looked up again for each later item.
     */
    private void collectServersForItems(
        List<UUID> itemIds,
        String environmentId,
        LinkedHashMap<UUID, CatalogServer> servers,
        ParentIdResolver parentIdResolver
    ) {
        for (var itemId : itemIds) {
            parentIdResolver
                .resolve(itemId)
                .filter(parentId -> !servers.containsKey(parentId))
                .flatMap(parentId -> catalogLookupPort.findServerById(environmentId, parentId))
                .ifPresent(server -> servers.put(server.id(), server));
        }
    }

    /**
     * The backend is named after the server and uses the server id as its catalog source id, which
     * is the key that item parentIds are matched against.
     */
    private static DerivedMcpStudioBackend toBackend(
        CatalogServer server,
        Map<UUID, McpUpstreamAuth> authByCatalogSourceId
    ) {
        // Absent auth leaves upstreamAuth null.
        var upstreamAuth = authByCatalogSourceId.get(server.id());
        return new DerivedMcpStudioBackend(
            server.name(),
            server.id(),
            server.serverUrl(),
            toProtocolVersion(server.protocolVersion()),
            upstreamAuth,
            McpStudioBackendKind.MCP_PROXY
        )
            .withProtocolVersions(server.protocolVersions())
            .withSharedConfiguration(server.sharedConfiguration());
    }

    /**
     * Null or blank input gives null without calling McpProtocolVersion.of.
     */
    private static @Nullable McpProtocolVersion toProtocolVersion(@Nullable String protocolVersion) {
        return (protocolVersion == null || protocolVersion.isBlank())
            ? null
            : McpProtocolVersion.of(protocolVersion);
    }

    /**
     * Groups backends by name and collects every name that occurs more than once. All offending
     * names go into a single message.
     */
    private static void validateUniqueBackendNames(List<DerivedMcpStudioBackend> backends) {
        var duplicates = backends
            .stream()
            .collect(
                Collectors.groupingBy(
                    DerivedMcpStudioBackend::name,
                    Collectors.counting()
                )
            )
            .entrySet()
            .stream()
            .filter(entry -> entry.getValue() > 1)
            .map(Map.Entry::getKey)
            .toList();
        if (!duplicates.isEmpty()) {
            String message =
                "Duplicate backend names detected: " + String.join(", ", duplicates);
            // Point at the reserved workflow backend prefix so the conflicting
            // source can be renamed.
            if (duplicates.stream().anyMatch(name -> name.startsWith(WORKFLOW_BACKEND_NAME_PREFIX))) {
                // For example, an MCP server named "aim-workflow-<toolId>" collides with that
                // tool's workflow backend and triggers this extra hint.
                message += ". '" + WORKFLOW_BACKEND_NAME_PREFIX + "*' is reserved for AIM workflow backends — rename the conflicting MCP server source.";
            }
            throw new InvalidMcpProxyRequestException(message);
        }
    }

    /**
     * Results keep the order of the requested ids. An id that is not found maps to null and is
     * filtered out.
     */
    private List<EnrichedTool> enrichTools(
        List<UUID> ids,
        Map<UUID, String> toolAliases,
        String environmentId,
        Map<String, String> backendRefBySourceId
    ) {
        return ids
            .stream()
            .map(id -> {
                // The alias is read before the lookup. A missing alias stays null, and
                // validateUniqueEffectiveToolNames then falls back to the tool name.
                var alias = toolAliases.get(id);
                return catalogLookupPort
                    .findToolById(environmentId, id)
                    .map(tool -> {
                        // A workflow tool references its reserved workflow backend.
                        if (tool.workflowToolId() != null) {
                            // The workflow check comes first, so a tool with both a workflow id
                            // and an API mapping is enriched against its workflow backend with no
                            // HTTP mapping.
                            return new EnrichedTool(
                                tool.id(),
                                tool.name(),
                                alias,
                                tool.entityId(),
                                tool.description(),
                                tool.inputSchema(),
                                workflowBackendName(tool.id()),
                                null,
                                tool.workflowToolId()
                            );
                        }
                        // An API-mapped tool refers to its API source's backend, or to "" when
                        // that API had no resolvable target.
                        var api = tool.apiMapping();
                        if (api != null) {
                            // Carry the HTTP mapping of the API operation.
                            return new EnrichedTool(
                                tool.id(),
                                tool.name(),
                                alias,
                                tool.entityId(),
                                tool.description(),
                                tool.inputSchema(),
                                backendRefBySourceId.getOrDefault(api.sourceId().toString(), ""),
                                new HttpToolMapping(
                                    api.method(),
                                    api.path(),
                                    api.contentType(),
                                    api.pathParams(),
                                    api.queryParams(),
                                    api.headers(),
                                    api.outputSchema()
                                ),
                                null
                            );
                        }
                        // MCP proxy tool — backendRef of its parent server's backend.
                        return new EnrichedTool(
                            tool.id(),
                            tool.name(),
                            alias,
                            tool.entityId(),
                            tool.description(),
                            tool.inputSchema(),
                            resolveBackendRef(tool.parentId(), backendRefBySourceId),
                            null,
                            null
                        );
                    })
                    .orElse(null);
            })
            .filter(Objects::nonNull)
            .toList();
    }

    /**
     * Prompts whose lookup is empty are dropped. The remaining ones keep request order.
     */
    private List<EnrichedPrompt> enrichPrompts(
        List<UUID> ids,
        String environmentId,
        Map<String, String> backendRefBySourceId
    ) {
        return ids
            .stream()
            .map(id -> catalogLookupPort.findPromptById(environmentId, id))
            .filter(Optional::isPresent)
            .map(Optional::get)
            .map(prompt ->
                new EnrichedPrompt(
                    prompt.id(),
                    prompt.name(),
                    prompt.description(),
                    resolveBackendRef(prompt.parentId(), backendRefBySourceId)
                )
            )
            .toList();
    }

    /**
     * This mirrors enrichPrompts: missing resources are dropped and order is kept.
     */
    private List<EnrichedResource> enrichResources(
        List<UUID> ids,
        String environmentId,
        Map<String, String> backendRefBySourceId
    ) {
        return ids
            .stream()
            .map(id -> catalogLookupPort.findResourceById(environmentId, id))
            .filter(Optional::isPresent)
            .map(Optional::get)
            .map(resource ->
                new EnrichedResource(
                    resource.id(),
                    resource.name(),
                    resource.description(),
                    resolveBackendRef(resource.parentId(), backendRefBySourceId)
                )
            )
            .toList();
    }

    /**
     * Both a null parent and a parent with no derived backend give an empty string rather than
     * null.
     */
    private static String resolveBackendRef(
        UUID parentId,
        Map<String, String> backendRefBySourceId
    ) {
        return parentId == null
            ? ""
            : backendRefBySourceId.getOrDefault(parentId.toString(), "");
    }

    /** Strategy for resolving a tool/prompt/resource id to its parent server id. */
    @FunctionalInterface
    private interface ParentIdResolver {
        /**
         * Each collectServersForItems call supplies its own lambda, so the same collection logic
         * serves tools, prompts and resources.
         */
        Optional<UUID> resolve(UUID id);
    }
}
