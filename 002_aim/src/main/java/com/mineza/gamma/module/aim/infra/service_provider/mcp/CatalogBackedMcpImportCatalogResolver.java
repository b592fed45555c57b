/*
 * Turns the slug and name references of an exported MCP studio back into this environment's
 * catalog ids, so the studio can be imported. resolve walks the tool, prompt and resource lists,
 * checks that each ref's kind fits the list it sits in, and then looks the item up by environment,
 * kind and slug. It then maps each upstream-auth entry to a source id and converts the entry's
 * auth map through McpUpstreamAuthConnectorMapper. A source ref of kind mcp-server resolves to a
 * catalog item. Any other source kind is matched by name among the catalog sources and must match
 * exactly one. A miss, a kind mismatch or an ambiguity throws InvalidCatalogReferenceException, so
 * no partial result is ever returned.
 */
package com.mineza.gamma.module.aim.infra.service_provider.mcp;

import com.mineza.gamma.module.aim.catalog.model.CatalogItem;
import com.mineza.gamma.module.aim.catalog.model.CatalogSource;
import com.mineza.gamma.module.aim.catalog.repository.CatalogItemRepository;
import com.mineza.gamma.module.aim.catalog.repository.CatalogSourceRepository;
import com.mineza.gamma.module.aim.core.deployable.exception.InvalidCatalogReferenceException;
import com.mineza.gamma.module.aim.core.mcp.model.ImportMcpStudioCommand;
import com.mineza.gamma.module.aim.core.mcp.model.McpStudioUpstreamAuthEntry;
import com.mineza.gamma.module.aim.core.mcp.model.export.McpProxyExport;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.McpImportCatalogResolverPort;
import com.mineza.gamma.module.aim.infra.service_provider.catalog.CatalogReads;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Resolves an exported proxy specification's tools/prompts/resources (kinded slugs) and their upstream
 * source refs (by name within a kind) to this environment's catalog ids, together with the upstream
 * auth of each source, for importing a studio.
 */
@Component
@RequiredArgsConstructor
public class CatalogBackedMcpImportCatalogResolver implements McpImportCatalogResolverPort {

    /** Page size for each per-kind / per-name list read the resolver iterates over. */
    private static final int PAGE_SIZE = 100;

    /**
     * Label passed to CatalogReads with every read, naming the operation in progress.
     */
    private static final String DURING = "importing the studio";

    private final CatalogItemRepository catalogItemRepository;
    private final CatalogSourceRepository catalogSourceRepository;

    @Override
    public Resolved resolve(
        McpProxyExport.Specification specification,
        List<McpProxyExport.SourceUpstreamAuth> sourceUpstreamAuth,
        String environmentId
    ) {
        // Keyed by resolved catalog id, so if two tool refs resolve to the same item, the later
        // alias replaces the earlier one.
        LinkedHashMap<UUID, String> aliases = new LinkedHashMap<>();
        // Only tool aliases are kept.
        List<UUID> toolIds = new ArrayList<>();
        // Tools use a loop rather than a stream because one pass fills both the id list and the
        // alias map; ids keep export order, and duplicates are kept.
        for (McpProxyExport.ItemRef ref : specification.tools()) {
            CatalogItem item = listed(environmentId, ref, "mcp-tool", "tools");
            toolIds.add(item.id());
            // A blank alias counts as no alias.
            if (ref.alias() != null && !ref.alias().isBlank()) {
                aliases.put(item.id(), ref.alias());
            }
        }
        // Prompts and resources resolve in list order, and the first bad ref throws and stops the
        // whole import.
        List<UUID> promptIds = specification
            .prompts()
            .stream()
            .map(ref -> listed(environmentId, ref, "mcp-prompt", "prompts").id())
            .toList();
        List<UUID> resourceIds = specification
            .resources()
            .stream()
            .map(ref -> listed(environmentId, ref, "mcp-resource", "resources").id())
            .toList();

        // Each distinct source ref is looked up only once.
        HashMap<McpProxyExport.SourceRef, UUID> sources = new HashMap<>();
        // Gives one auth entry per input entry, in input order, so two entries naming the same
        // source yield two entries with the same id; if source() throws inside computeIfAbsent,
        // nothing is cached and the exception propagates.
        List<McpStudioUpstreamAuthEntry> auth = sourceUpstreamAuth
            .stream()
            .map(entry ->
                new McpStudioUpstreamAuthEntry(
                    sources.computeIfAbsent(entry.source(), ref -> source(environmentId, ref)),
                    McpUpstreamAuthConnectorMapper.fromConnectorMap(entry.upstreamAuth())
                )
            )
            .toList();
        // Map.copyOf gives an unmodifiable alias map, which is empty when no tool carries a
        // non-blank alias.
        return new Resolved(
            new ImportMcpStudioCommand.ResolvedSpecification(toolIds, promptIds, resourceIds, Map.copyOf(aliases)),
            auth
        );
    }

    /** Resolves a listed item, first checking it is the kind its tools/prompts/resources key expects. */
    private CatalogItem listed(String environmentId, McpProxyExport.ItemRef ref, String expectedKind, String list) {
        // The kind is checked before any lookup, so an mcp-prompt ref placed under tools fails
        // with CATALOG_REFERENCE_MISMATCH even if that prompt exists.
        if (!expectedKind.equals(ref.kind())) {
            throw new InvalidCatalogReferenceException(
                InvalidCatalogReferenceException.Code.CATALOG_REFERENCE_MISMATCH,
                "The " +
                ref.kind() +
                " '" +
                ref.slug() +
                "' is listed under '" +
                list +
                "', which only takes " +
                expectedKind +
                " items."
            );
        }
        return item(environmentId, ref);
    }

    /**
     * Looks the item up by environment plus the ref's own kind and slug; an empty result becomes
     * CATALOG_REFERENCE_NOT_FOUND, with the item's source name in the message.
     */
    private CatalogItem item(String environmentId, McpProxyExport.ItemRef ref) {
        return readCatalog(() -> catalogItemRepository.findBySlug(environmentId, ref.kind(), ref.slug()))
            .orElseThrow(() ->
                new InvalidCatalogReferenceException(
                    InvalidCatalogReferenceException.Code.CATALOG_REFERENCE_NOT_FOUND,
                    "The " +
                    ref.kind() +
                    " '" +
                    ref.slug() +
                    "' (source '" +
                    ref.source().name() +
                    "') is not in this environment's catalog."
                )
            );
    }

    /**
     * Resolves an upstream source ref to its catalog id: an {@code mcp-server} item by its kind+slug,
     * any other source kind by its name, which must match exactly one source of that kind.
     */
    private UUID source(String environmentId, McpProxyExport.SourceRef ref) {
        // An mcp-server source is resolved as an item ref with the source name as slug and no
        // alias, reusing item()'s lookup and its not-found error.
        if ("mcp-server".equals(ref.sourceKind())) {
            return item(environmentId, new McpProxyExport.ItemRef(ref.sourceKind(), ref.name(), null, ref)).id();
        }
        // Other kinds go through the paged name search, PAGE_SIZE rows per page, keeping only the
        // ids.
        List<UUID> matches = CatalogReads
            .sourcesNamed(catalogSourceRepository, environmentId, ref.sourceKind(), ref.name(), PAGE_SIZE, DURING)
            .stream()
            .map(CatalogSource::id)
            .toList();
        // With zero matches this throws NOT_FOUND, with one it returns that id, and with more it
        // throws AMBIGUOUS carrying the count; for example, two sources of one kind both named
        // "prod" report "2 sources match".
        return switch (matches.size()) {
            case 0 -> throw new InvalidCatalogReferenceException(
                InvalidCatalogReferenceException.Code.CATALOG_REFERENCE_NOT_FOUND,
                "No catalog source '" + ref.name() + "' of kind '" + ref.sourceKind() + "' found in this environment."
            );
            case 1 -> matches.getFirst();
            default -> throw new InvalidCatalogReferenceException(
                InvalidCatalogReferenceException.Code.CATALOG_REFERENCE_AMBIGUOUS,
                "The catalog reference '" +
                ref.name() +
                "' of kind '" +
                ref.sourceKind() +
                "' is ambiguous: " +
                matches.size() +
                " sources match in this environment."
            );
        };
    }

    /** Runs a catalog read through {@link CatalogReads}. */
    private static <T> T readCatalog(Supplier<T> read) {
        return CatalogReads.read(read, DURING);
    }
}
