package com.mineza.gamma.module.aim.core.mcp.domain_service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.mcp.model.McpFgaFlows;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyDeclaredState;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyFlows;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyGammaRecord;
import com.mineza.gamma.module.aim.core.mcp.model.McpStudioEnrichedSpec;
import com.mineza.gamma.module.aim.core.mcp.model.McpStudioRawSpecification;
import com.mineza.gamma.module.aim.core.mcp.model.McpUpstreamAuth;
import com.mineza.gamma.module.aim.core.mcp.model.UpsertMcpProxyCommand;
import com.mineza.gamma.module.aim.core.mcp.port.repository.GammaMcpProxyRepository;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.CatalogLookupPort;
import com.mineza.gamma.module.aim.core.shared.CatalogEntityId;
import com.mineza.gamma.module.aim.core.shared.model.ValidationIssue;

import io.gravitee.apim.core.DomainService;
import io.gravitee.apim.core.exception.TechnicalDomainException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Resolves a studio declaration against the catalog into the raw specification and upstream auth, and
 * compares a declaration with the state that is already deployed.
 */
@AllArgsConstructor
@DomainService
public class McpStudioDeclarationDomainService {

    /** A tool is a catalog entity of that kind; this is the family its qualified id points into. */
    static final String TOOL_KIND = "mcp-tool";

    // letters, digits, '_', '=' and '-' only
    private static final Pattern ALIAS = Pattern.compile("^[a-zA-Z0-9_=-]+$");

    private final CatalogLookupPort catalogLookupPort;
    private final ObjectMapper objectMapper;

    /**
     * Resolves every declared tool against the catalog MCP servers of the environment, collecting a
     * validation issue for each problem found.
     *
     * <p>A server id is accepted only as a catalog MCP server of this environment; anything else is
     * rejected here, naming it.</p>
     */
    public Resolution resolve(UpsertMcpProxyCommand.UpsertStudio studio, String environmentId) {
        // Problems are collected rather than thrown, so one call reports every issue in the
        // declaration.
        List<ValidationIssue> issues = new ArrayList<>();
        // keeps the declaration's order
        Map<String, Server> servers = new LinkedHashMap<>();
        List<ResolvedTool> tools = new ArrayList<>();
        Set<ToolKey> seen = new HashSet<>();
        // effective name -> subject that claimed it first
        Map<String, String> effectiveNames = new LinkedHashMap<>();

        // a studio with no tool is rejected here, before the catalog is touched
        if (studio.tools().isEmpty()) {
            issues.add(ValidationIssue.severe("studio.tools: at least one tool is required"));
        }

        for (var selection : studio.tools()) {
            // Each server ref is looked up once, with the serverId of the first selection that
            // names it. Later selections with that ref reuse the result even if their serverId
            // differs. A failed lookup is cached too, so its issue is recorded only once.
            var server = servers.computeIfAbsent(
                selection.serverRef(),
                ref -> lookup(ref, selection.serverId(), environmentId, issues)
            );
            // Tools of an unresolved server are skipped without a further issue, since the lookup
            // already reported it.
            if (server.id() == null) continue;

            var subject = "studio.tools [" + selection.serverRef() + "/" + selection.tool() + "]";
            if (selection.tool() == null || selection.tool().isBlank()) {
                issues.add(ValidationIssue.severe("studio.tools [" + selection.serverRef() + "]: every tool needs a name"));
                continue;
            }
            // the message tells a server without synced tools apart from a mistyped name
            var match = server.tools().stream().filter(tool -> selection.tool().equals(tool.name())).findFirst();
            if (match.isEmpty()) {
                issues.add(ValidationIssue.severe(subject + ": " + noSuchTool(server)));
                continue;
            }

            // Blank aliases become null and the rest are trimmed, so " x " and "x" are the same
            // alias, and a blank one means none.
            var alias = normalize(selection.alias());
            if (alias != null && !ALIAS.matcher(alias).matches()) {
                issues.add(
                    ValidationIssue.severe(
                        subject + ": alias [" + alias + "] must be letters, digits, '_', '=' or '-'"
                    )
                );
                continue;
            }

            // The duplicate check below leaves the alias out of its key, unlike
            // ResolvedTool.key(), which keeps it for comparison with the deployed state.
            var resolved = new ResolvedTool(
                selection.serverRef(),
                server.id(),
                match.get().id(),
                match.get().name(),
                alias
            );
            // a tool counts once per server, whatever its alias
            if (!seen.add(new ToolKey(server.id(), match.get().id(), null))) {
                issues.add(ValidationIssue.severe(subject + " is declared more than once"));
                continue;
            }

            // The effective name is the alias if one is given, else the catalog name. Two
            // unaliased tools both named search, from different servers, collide, and the one
            // declared first keeps the name.
            var effective = alias != null ? alias : resolved.name();
            var other = effectiveNames.putIfAbsent(effective, subject);
            if (other != null) {
                // two tools may not end up under one name
                issues.add(
                    ValidationIssue.severe(
                        "studio.tools: the effective name [" + effective + "] is used by " + other + " and " + subject + "; alias one of them"
                    )
                );
                continue;
            }

            // Only tools that passed every check are kept, so when issues were found the list can
            // be partial.
            tools.add(resolved);
        }

        var authByServerId = new HashMap<UUID, McpUpstreamAuth>();
        var declaredAuth = new HashSet<String>();
        for (var entry : studio.upstreamAuth()) {
            if (!declaredAuth.add(entry.serverRef())) {
                // only the first entry for a server counts
                issues.add(
                    ValidationIssue.severe(
                        "studio.upstreamAuth [" + entry.serverRef() + "] is declared more than once"
                    )
                );
                continue;
            }
            var server = servers.get(entry.serverRef());
            // servers holds only refs named by a tool selection, so a ref used only in
            // upstreamAuth finds null here.
            if (server == null || server.id() == null) {
                // an unresolved server was already reported; an unknown one has no declared tool
                if (server == null) issues.add(
                    ValidationIssue.severe(
                        "studio.upstreamAuth [" + entry.serverRef() + "]: no declared tool comes from this server; remove the entry, or declare a tool of it"
                    )
                );
                continue;
            }

            // An entry with null auth still counts as declared for the check below, but adds
            // nothing to the map. This matches snapshot, which leaves out backends without auth.
            if (entry.auth() != null) authByServerId.put(server.id(), entry.auth());
        }

        // every resolved server needs an upstreamAuth entry
        var refByServerId = new HashMap<UUID, String>();
        for (var server : servers.values()) {
            // Unresolved servers are skipped so they are not reported a second time.
            if (server.id() == null) continue;
            refByServerId.put(server.id(), server.ref());
            if (!declaredAuth.contains(server.ref())) {
                issues.add(
                    ValidationIssue.severe(
                        "studio.upstreamAuth: server [" + server.ref() + "] has no entry; declare the credential the gateway presents to it, or type NONE when it needs none"
                    )
                );
            }
        }

        return new Resolution(tools, authByServerId, refByServerId, studio.enableFGA(), issues);
    }

    /** Resolves one server by id; an unknown id is recorded against the reference the caller wrote. */
    private Server lookup(String ref, String serverId, String environmentId, List<ValidationIssue> issues) {
        // A serverId that is not a UUID is reported the same way as an unknown one, and the
        // catalog is not queried.
        UUID id;
        try {
            id = UUID.fromString(serverId);
        } catch (IllegalArgumentException invalid) {
            id = null;
        }
        var server = id == null ? null : catalogLookupPort.findServerById(environmentId, id).orElse(null);
        if (server == null) {
            issues.add(
                ValidationIssue.severe(
                    "studio.tools [" + ref + "]: [" + ref + "] is not a registered catalog MCP server of this environment"
                )
            );
            // A null id with no tools marks the failed lookup in the servers map.
            return new Server(ref, null, List.of());
        }
        return new Server(ref, server.id(), catalogLookupPort.findToolsByServerId(environmentId, server.id()));
    }

    /**
     * Why the tool name matched nothing: either the server exposes no tool at all, or it exposes others,
     * which are listed.
     */
    private static String noSuchTool(Server server) {
        if (server.tools().isEmpty()) {
            return (
                "server [" + server.ref() + "] exposes no tool; it was never synced, or the sync found none"
            );
        }
        // Names are sorted so the message does not depend on catalog order.
        return (
            "server [" +
            server.ref() +
            "] exposes no tool by that name; it exposes " +
            server.tools().stream().map(CatalogLookupPort.CatalogTool::name).sorted().toList()
        );
    }

    /** What is already deployed, in the shape it is compared in. */
    public Snapshot snapshot(
        McpProxyGammaRecord record,
        List<GammaMcpProxyRepository.StoredStudioBackend> backends,
        McpProxyFlows flows
    ) {
        // Keyed by backend name, which the stored spec's backendRef points at; a repeated name
        // keeps the last backend.
        var serverIdByBackend = new HashMap<String, UUID>();
        var authByServerId = new HashMap<UUID, McpUpstreamAuth>();
        for (var backend : backends) {
            serverIdByBackend.put(backend.name(), backend.catalogSourceId());
            if (backend.upstreamAuth() != null) {
                authByServerId.put(backend.catalogSourceId(), backend.upstreamAuth());
            }
        }

        // A tool whose backendRef matches no stored backend gets a null server id. No resolved key
        // has one, so same() is false whenever such a tool exists.
        return new Snapshot(
            deserialize(record.specification())
                .tools()
                .stream()
                .map(tool ->
                    new ToolKey(
                        serverIdByBackend.get(tool.backendRef()),
                        tool.id(),
                        normalize(tool.alias())
                    )
                )
                .collect(Collectors.toSet()),
            authByServerId,
            McpFgaFlows.hasFga(flows.flows())
        );
    }

    // Compares the declared tools and upstream auth with the deployed ones; FGA is not compared.
    public boolean same(Resolution resolution, Snapshot snapshot) {
        // These are set and map equalities, so declaration order does not matter. An alias change
        // does matter, since ToolKey includes the alias.
        return (
            resolution.toolKeys().equals(snapshot.tools()) && resolution.authByServerId().equals(snapshot.authByServerId())
        );
    }

    /**
     * What is deployed, in the shape of the declaration: the tools by server ref and name, and the
     * upstream auth by server ref.
     */
    public McpProxyDeclaredState.StudioState state(
        McpProxyGammaRecord record,
        List<GammaMcpProxyRepository.StoredStudioBackend> backends,
        McpProxyFlows flows
    ) {
        var byName = new HashMap<String, GammaMcpProxyRepository.StoredStudioBackend>();
        backends.forEach(backend -> byName.put(backend.name(), backend));

        var tools = deserialize(record.specification())
            .tools()
            .stream()
            .map(tool -> {
                var backend = byName.get(tool.backendRef());
                return new McpProxyDeclaredState.StudioState.ToolState(
                    // falls back to the stored backend name when the backend is gone
                    backend == null ? tool.backendRef() : refOf(backend),
                    tool.name(),
                    normalize(tool.alias()),
                    // the stored entity id carries no kind, so the kind is re-attached
                    CatalogEntityId.qualify(TOOL_KIND, tool.entityId())
                );
            })
            .toList();

        // Every stored backend yields an entry, including those with null upstreamAuth.
        var auth = backends
            .stream()
            .map(backend ->
                new McpProxyDeclaredState.StudioState.AuthState(refOf(backend), backend.upstreamAuth())
            )
            .toList();

        return new McpProxyDeclaredState.StudioState(tools, auth, McpFgaFlows.hasFga(flows.flows()));
    }

    /** The declaration's ref as stored, falling back to the backend name when none was stored. */
    private static String refOf(GammaMcpProxyRepository.StoredStudioBackend backend) {
        return backend.declaredRef() != null ? backend.declaredRef() : backend.name();
    }

    public String serialize(McpStudioEnrichedSpec spec) {
        try {
            return objectMapper.writeValueAsString(spec);
        } catch (JsonProcessingException e) {
            throw new TechnicalDomainException("Failed to serialize MCP Studio enriched spec: " + e.getMessage(), e);
        }
    }

    /**
     * A missing or blank stored spec reads as one with no tools, prompts or resources.
     */
    McpStudioEnrichedSpec deserialize(@Nullable String json) {
        if (json == null || json.isBlank()) {
            return new McpStudioEnrichedSpec(List.of(), List.of(), List.of());
        }
        try {
            return objectMapper.readValue(json, McpStudioEnrichedSpec.class);
        } catch (JsonProcessingException e) {
            throw new TechnicalDomainException(
                "Failed to read the stored MCP Studio specification: " + e.getMessage(),
                e
            );
        }
    }

    private static @Nullable String normalize(@Nullable String alias) {
        return alias == null || alias.isBlank() ? null : alias.trim();
    }

    /** A declared server ref, resolved; {@code id} is null when the lookup failed. */
    private record Server(String ref, @Nullable UUID id, List<CatalogLookupPort.CatalogTool> tools) {}

    /** A selected tool, resolved to the catalog ids that address it. */
    public record ResolvedTool(String serverRef, UUID serverId, UUID toolId, String name, @Nullable String alias) {
        ToolKey key() {
            return new ToolKey(serverId, toolId, alias);
        }
    }

    /** What identifies a tool in the studio: the server, the tool, and its alias if any. */
    public record ToolKey(UUID serverId, UUID toolId, @Nullable String alias) {}

    /** What is already deployed, in the shape the declaration is compared in. */
    public record Snapshot(Set<ToolKey> tools, Map<UUID, McpUpstreamAuth> authByServerId, boolean fgaEnabled) {}

    /** The declaration, resolved to the catalog, together with every problem found. */
    public record Resolution(
        List<ResolvedTool> tools,
        Map<UUID, McpUpstreamAuth> authByServerId,
        Map<UUID, String> refByServerId,
        boolean enableFGA,
        List<ValidationIssue> issues
    ) {
        public Resolution {
            // The copies make the resolution unmodifiable; these copy methods reject null
            // elements, keys and values.
            tools = List.copyOf(tools);
            authByServerId = Map.copyOf(authByServerId);
            refByServerId = Map.copyOf(refByServerId);
            issues = List.copyOf(issues);
        }

        public boolean rejected() {
            // One severe issue is enough to reject the whole declaration.
            return issues.stream().anyMatch(ValidationIssue::isSevere);
        }

        public Set<ToolKey> toolKeys() {
            return tools.stream().map(ResolvedTool::key).collect(Collectors.toSet());
        }

        /** The raw specification: the resolved tools and their aliases; prompts and resources stay empty. */
        public McpStudioRawSpecification rawSpec() {
            // toolIds keep declaration order, while aliases hold only the tools that have one.
            List<UUID> toolIds = tools.stream().map(ResolvedTool::toolId).toList();
            Map<UUID, String> aliases = new HashMap<>();
            tools.forEach(tool -> {
                if (tool.alias() != null) {
                    aliases.put(tool.toolId(), tool.alias());
                }
            });
            return new RawSpecification(toolIds, Map.copyOf(aliases));
        }
    }

    // The raw specification a declaration was resolved to: tools only.
    private record RawSpecification(List<UUID> toolIds, Map<UUID, String> toolAliases)
        implements McpStudioRawSpecification {
        @Override
        public List<UUID> promptIds() {
            return List.of();
        }

        @Override
        public List<UUID> resourceIds() {
            return List.of();
        }
    }
}
