package com.mineza.gamma.module.aim.core.mcp_server.domain_service;

import com.mineza.gamma.module.aim.core.mcp_prompt.model.McpPrompt;
import com.mineza.gamma.module.aim.core.mcp_prompt.model.McpPromptDefinition;
import com.mineza.gamma.module.aim.core.mcp_prompt.port.repository.McpPromptRepository;
import com.mineza.gamma.module.aim.core.mcp_resource.model.McpResource;
import com.mineza.gamma.module.aim.core.mcp_resource.model.McpResourceDefinition;
import com.mineza.gamma.module.aim.core.mcp_resource.port.repository.McpResourceRepository;
import com.mineza.gamma.module.aim.core.mcp_server.exception.McpServerAlreadyExistsException;
import com.mineza.gamma.module.aim.core.mcp_server.model.DiscoveredServer;
import com.mineza.gamma.module.aim.core.mcp_server.model.ImportMcpServerCommand;
import com.mineza.gamma.module.aim.core.mcp_server.model.McpServer;
import com.mineza.gamma.module.aim.core.mcp_server.model.McpServerDefinition;
import com.mineza.gamma.module.aim.core.mcp_server.model.McpServerExtensions;
import com.mineza.gamma.module.aim.core.mcp_server.model.ServerInfo;
import com.mineza.gamma.module.aim.core.mcp_server.port.repository.McpServerRepository;
import com.mineza.gamma.module.aim.core.mcp_tool.model.McpTool;
import com.mineza.gamma.module.aim.core.mcp_tool.model.McpToolDefinition;
import com.mineza.gamma.module.aim.core.mcp_tool.port.repository.McpToolRepository;
import com.mineza.gamma.module.aim.core.shared.CatalogEntityId;

import io.gravitee.apim.core.DomainService;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.IntFunction;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Imports a discovered MCP server: persists the {@link McpServer} keeping the id on re-import
 * from the same source, wipes and recreates its children (tools, prompts, resources) under
 * that same id, and keeps each child's slug and id across re-discoveries.
 * <p>
 * Child keys, reused across imports: tool and prompt by name, resource by URI (else name).
 */
@DomainService
@AllArgsConstructor
public class McpServerImportDomainService {

    private final McpServerRepository mcpServerRepository;
    private final McpToolRepository mcpToolRepository;
    private final McpPromptRepository mcpPromptRepository;
    private final McpResourceRepository mcpResourceRepository;

    private static final int PAGE_SIZE = 500;

    /**
     * The order matters. Previous children are read before the source is wiped; once deleted,
     * their ids, slugs, creation dates and metadata could not be kept.
     */
    public Result importServer(ImportMcpServerCommand command, String organizationId, String environmentId) {
        String sourceId = command.sourceId();
        DiscoveredServer discovered = command.discovered();
        Instant now = Instant.now();

        // Re-importing from the same source upserts the existing server: keep its id and
        // creation date.
        Optional<McpServer> existing = mcpServerRepository.findFirstBySourceId(environmentId, sourceId);
        String serverId = existing.map(McpServer::id).orElseGet(() -> UUID.randomUUID().toString());
        Instant createdAt = existing.map(McpServer::creationDate).orElse(now);
        String existingSlug = existing.map(McpServer::slug).orElse(null);
        String serverSlug = CatalogEntityId.slugForUpdate(
            "mcp-server",
            null,
            existingSlug,
            serverName(discovered.definition())
        );
        // A server from another source already occupies the slug: refuse rather than duplicate it.
        boolean slugTakenByAnotherSource =
            serverSlug != null && !serverSlug.isBlank() && !serverSlug.equals(existingSlug) &&
            mcpServerRepository.findBySlug(environmentId, serverSlug).isPresent();
        if (slugTakenByAnotherSource) {
            throw new McpServerAlreadyExistsException(
                "mcp-server.already-exists",
                "An MCP server '" +
                serverName(discovered.definition()) +
                "' already exists in this environment. Re-sync the existing one or remove it before importing again."
            );
        }
        // This must run before deleteBySourceId below, because it reads the children that the
        // delete removes.
        Previous previous = existing.map(this::previousChildren).orElseGet(Previous::none);
        // Wipe the previous server of this source, then recreate it and its children under the
        // same server id.
        mcpServerRepository.deleteBySourceId(sourceId);
        McpServer server = McpServer.builder()
            .id(serverId)
            .slug(serverSlug)
            .sourceId(sourceId)
            .sourceKind(command.sourceKind())
            .environmentId(environmentId)
            .organizationId(organizationId)
            .creationDate(createdAt)
            .updateDate(now)
            .definition(discovered.definition())
            .extensions(keepingChoices(command.extensions(), existing))
            .build();
        McpServer saved = mcpServerRepository.save(server);
        return writeChildren(saved, discovered, now, previous);
    }

    /**
     * Syncs the {@linkplain DiscoveredServer discovered} definition of an already-persisted
     * server in place and bumps its {@code updateDate}. Like {@link #importServer}, its
     * children are wiped and recreated, each kept child under the same id.
     */
    public Result syncServer(McpServer server, DiscoveredServer discovered, Instant now) {
        // The previous state is reread from the repository, so its slug is the stored one and not
        // the one on the passed server. It must be read before deleteChildren.
        Previous previous = mcpServerRepository.findById(server.environmentId(), server.id())
            .map(this::previousChildren)
            .orElseGet(Previous::none);
        mcpServerRepository.deleteChildren(server.id());
        McpServer saved = mcpServerRepository.save(
            server.toBuilder()
                .definition(discovered.definition())
                .updateDate(now)
                .build()
        );
        return writeChildren(saved, discovered, now, previous);
    }

    /**
     * The server's current children (its tools, prompts and resources) indexed by their key,
     * so re-imports keep their slugs and ids stable.
     */
    private Previous previousChildren(McpServer server) {
        String env = server.environmentId();
        String id = server.id();
        return new Previous(
            byKey(all(page -> mcpToolRepository.list(env, null, id, page, PAGE_SIZE).content()), tool -> tool.definition().name()),
            byKey(all(page -> mcpPromptRepository.list(env, null, id, page, PAGE_SIZE).content()), prompt -> prompt.definition().name()),
            byKey(all(page -> mcpResourceRepository.list(env, null, id, page, PAGE_SIZE).content()), res -> resourceKey(res.definition())),
            server.slug()
        );
    }

    /**
     * Pages are numbered from 1, and paging stops at the first page shorter than PAGE_SIZE. For
     * example, 1000 children take three calls: two full pages and one empty page.
     */
    private static <T> List<T> all(IntFunction<List<T>> page) {
        ArrayList<T> all = new ArrayList<>();
        int number = 1;
        while (true) {
            List<T> content = page.apply(number);
            all.addAll(content);
            if (content.size() < PAGE_SIZE) {
                return all;
            }
            number++;
        }
    }

    private static <T> Map<String, T> byKey(List<T> children, Function<T, @Nullable String> keyOf) {
        HashMap<String, T> byKey = new HashMap<>();
        for (T child : children) {
            String key = keyOf.apply(child);
            if (key != null) {
                // The first child per key wins. Children with a null key are left out, so they can
                // never be kept and always get a new id.
                byKey.putIfAbsent(key, child);
            }
        }
        return byKey;
    }

    private static @Nullable String resourceKey(@Nullable McpResourceDefinition definition) {
        if (definition == null) {
            return null;
        }
        // A URI is preferred over a name. This must match the identity passed to ChildSlugs for
        // resources, or no stored resource would ever be matched.
        return definition.uri() != null ? definition.uri() : definition.name();
    }

    private Result writeChildren(McpServer server, DiscoveredServer discovered, Instant now, Previous previous) {
        String serverId = server.id();
        String serverSlug = server.slug();
        String sourceId = server.sourceId();
        String sourceKind = server.sourceKind();
        String environmentId = server.environmentId();
        String organizationId = server.organizationId();
        // Children keep their stored slugs only while the server slug is unchanged; otherwise
        // they are re-minted from the new one.
        boolean keepSlugs = Objects.equals(previous.serverSlug(), serverSlug);

        int toolCount = 0;
        // ChildSlugs removes matched entries from previous.tools(). The same holds for prompts and
        // resources below.
        for (ChildSlugs.Allocated<McpToolDefinition, McpTool> child : ChildSlugs.allocate(
            serverSlug,
            "mcp-tool",
            nullSafe(discovered.tools()),
            McpToolDefinition::name,
            McpToolDefinition::name,
            previous.tools(),
            McpTool::slug,
            keepSlugs
        )) {
            // A matched child keeps its id, creation date, metadata and, for tools only,
            // extensions. An unmatched child gets a random UUID and the current time.
            McpTool kept = child.kept();
            mcpToolRepository.save(
                McpTool.builder()
                    .id(kept != null ? kept.id() : UUID.randomUUID().toString())
                    .slug(child.slug())
                    .sourceId(sourceId)
                    .sourceKind(sourceKind)
                    .parentId(serverId)
                    .environmentId(environmentId)
                    .organizationId(organizationId)
                    .creationDate(kept != null ? kept.creationDate() : now)
                    .updateDate(now)
                    // user curation follows the tool across re-imports
                    .metadata(kept != null ? kept.metadata() : null)
                    .definition(child.definition())
                    .extensions(kept != null ? kept.extensions() : null)
                    .build()
            );
            toolCount++;
        }
        int promptCount = 0;
        for (ChildSlugs.Allocated<McpPromptDefinition, McpPrompt> child : ChildSlugs.allocate(
            serverSlug,
            "mcp-prompt",
            nullSafe(discovered.prompts()),
            McpPromptDefinition::name,
            McpPromptDefinition::name,
            previous.prompts(),
            McpPrompt::slug,
            keepSlugs
        )) {
            McpPrompt kept = child.kept();
            mcpPromptRepository.save(
                McpPrompt.builder()
                    .id(kept != null ? kept.id() : UUID.randomUUID().toString())
                    .slug(child.slug())
                    .sourceId(sourceId)
                    .sourceKind(sourceKind)
                    .parentId(serverId)
                    .environmentId(environmentId)
                    .organizationId(organizationId)
                    .creationDate(kept != null ? kept.creationDate() : now)
                    .updateDate(now)
                    // user curation follows the prompt across re-imports
                    .metadata(kept != null ? kept.metadata() : null)
                    .definition(child.definition())
                    .build()
            );
            promptCount++;
        }
        int resourceCount = 0;
        for (ChildSlugs.Allocated<McpResourceDefinition, McpResource> child : ChildSlugs.allocate(
            serverSlug,
            "mcp-resource",
            nullSafe(discovered.resources()),
            McpResourceDefinition::name,
            McpServerImportDomainService::resourceKey,
            previous.resources(),
            McpResource::slug,
            keepSlugs
        )) {
            McpResource kept = child.kept();
            mcpResourceRepository.save(
                McpResource.builder()
                    .id(kept != null ? kept.id() : UUID.randomUUID().toString())
                    .slug(child.slug())
                    .sourceId(sourceId)
                    .sourceKind(sourceKind)
                    .parentId(serverId)
                    .environmentId(environmentId)
                    .organizationId(organizationId)
                    .creationDate(kept != null ? kept.creationDate() : now)
                    .updateDate(now)
                    // user curation follows the resource across re-imports
                    .metadata(kept != null ? kept.metadata() : null)
                    .definition(child.definition())
                    .build()
            );
            resourceCount++;
        }
        // Counts are of distinct definitions after duplicate identities are dropped, not of the
        // discovered lists.
        return new Result(server, toolCount, promptCount, resourceCount);
    }

    private static String serverName(McpServerDefinition definition) {
        ServerInfo info = definition != null ? definition.serverInfo() : null;
        return info != null ? info.name() : null;
    }

    private static <T> List<T> nullSafe(List<T> list) {
        return list != null ? list : List.of();
    }

    /** The imported extensions keeping the choices of the already-stored server, if any. */
    private static @Nullable McpServerExtensions keepingChoices(@Nullable McpServerExtensions imported, Optional<McpServer> existing) {
        // A null import yields null extensions even when the stored server had some, so choices
        // are carried over only onto imported extensions.
        return imported == null ? null : imported.keepingChoicesOf(existing.map(McpServer::extensions).orElse(null));
    }

    public record Result(McpServer server, int toolCount, int promptCount, int resourceCount) {}

    /**
     * The persisted children of the previous snapshot, indexed by each child's key — its name,
     * or its URI (else name) for a resource; {@code serverSlug} is kept because the server's
     * children can only keep their slugs while its own slug is unchanged.
     */
    private record Previous(
        Map<String, McpTool> tools,
        Map<String, McpPrompt> prompts,
        Map<String, McpResource> resources,
        @Nullable String serverSlug
    ) {
        static Previous none() {
            // The maps must be mutable because ChildSlugs removes matched entries from them.
            return new Previous(new HashMap<>(), new HashMap<>(), new HashMap<>(), null);
        }
    }
}
