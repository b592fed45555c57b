/*
 * Builds the portable export of an MCP proxy, which is the reverse of the import resolver: catalog
 * ids become kind+slug item refs and source ids become kind+name source refs. A record that is not
 * a studio exports directly with its server URL and upstream auth. For a studio, the stored JSON
 * specification is parsed first, and each tool, prompt and resource id is loaded from the catalog
 * and checked to still be the expected kind. The per-source auth map is then re-keyed by source
 * ref through a SourceRefs cache shared across the pass. Storage failures become
 * CatalogUnavailableException, missing or mismatched entries become
 * InvalidCatalogReferenceException, and a missing or unreadable specification becomes
 * TechnicalDomainException.
 */
package com.mineza.gamma.module.aim.infra.service_provider.mcp;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.catalog.model.CatalogItem;
import com.mineza.gamma.module.aim.catalog.model.McpPrompt;
import com.mineza.gamma.module.aim.catalog.model.McpResource;
import com.mineza.gamma.module.aim.catalog.model.McpServer;
import com.mineza.gamma.module.aim.catalog.model.McpTool;
import com.mineza.gamma.module.aim.catalog.repository.CatalogItemRepository;
import com.mineza.gamma.module.aim.catalog.repository.CatalogSourceRepository;
import com.mineza.gamma.module.aim.core.deployable.exception.CatalogUnavailableException;
import com.mineza.gamma.module.aim.core.deployable.exception.InvalidCatalogReferenceException;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyGammaRecord;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyMode;
import com.mineza.gamma.module.aim.core.mcp.model.McpStudioEnrichedSpec;
import com.mineza.gamma.module.aim.core.mcp.model.McpUpstreamAuth;
import com.mineza.gamma.module.aim.core.mcp.model.export.McpProxyExport;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.McpProxyExportAssemblerPort;

import io.gravitee.apim.core.exception.TechnicalDomainException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class CatalogBackedMcpProxyExportAssembler implements McpProxyExportAssemblerPort {

    /** Export kind strings of the catalog item types. */
    static final String TOOL_KIND = "mcp-tool";
    static final String PROMPT_KIND = "mcp-prompt";
    static final String RESOURCE_KIND = "mcp-resource";

    private final CatalogItemRepository catalogItemRepository;
    private final CatalogSourceRepository catalogSourceRepository;
    private final ObjectMapper objectMapper;

    @Override
    public McpProxyExport assemble(
        McpProxyGammaRecord record,
        Map<UUID, McpUpstreamAuth> studioAuthBySourceId,
        String environmentId
    ) {
        // A record without a protocol version exports null in both shapes.
        String protocolVersion = record.protocolVersion() != null ? record.protocolVersion().value() : null;

        // Anything but a studio exports as the compact proxy shape, with its server URL and upstream auth.
        if (record.mode() != McpProxyMode.STUDIO) {
            return McpProxyExport.proxy(
                record.entityId(),
                protocolVersion,
                record.serverUrl(),
                record.upstreamAuth()
            );
        }

        // Parsing comes before any catalog read, so a missing or malformed specification fails
        // without touching storage.
        McpStudioEnrichedSpec spec = parseSpecification(record);
        // A new cache is made for each call, so a source id resolved while building item refs is
        // reused when the auth is re-keyed, and no state leaks between exports.
        SourceRefs sources = new SourceRefs(environmentId);
        // Only tools carry the alias from the stored specification; list order is preserved.
        List<McpProxyExport.ItemRef> tools = spec
            .tools()
            .stream()
            .map(tool -> itemRef(environmentId, tool.id(), TOOL_KIND, tool.alias(), sources))
            .toList();
        // Prompts/resources are exported without an alias.
        List<McpProxyExport.ItemRef> prompts = spec
            .prompts()
            .stream()
            .map(prompt -> itemRef(environmentId, prompt.id(), PROMPT_KIND, null, sources))
            .toList();
        List<McpProxyExport.ItemRef> resources = spec
            .resources()
            .stream()
            .map(resource -> itemRef(environmentId, resource.id(), RESOURCE_KIND, null, sources))
            .toList();
        // Entries follow the iteration order of studioAuthBySourceId; a source id that backs no
        // listed item is still resolved here, and it throws if that source has left the catalog.
        List<McpProxyExport.SourceUpstreamAuth> auth = new ArrayList<>();
        studioAuthBySourceId.forEach((sourceId, upstreamAuth) ->
            auth.add(
                new McpProxyExport.SourceUpstreamAuth(
                    sources.of(sourceId),
                    McpUpstreamAuthConnectorMapper.toConnectorMap(upstreamAuth)
                )
            )
        );
        return McpProxyExport.studio(
            record.entityId(),
            protocolVersion,
            new McpProxyExport.Specification(tools, prompts, resources),
            auth
        );
    }

    private McpStudioEnrichedSpec parseSpecification(McpProxyGammaRecord record) {
        // A studio with no stored specification cannot be exported.
        if (record.specification() == null) {
            throw new TechnicalDomainException(
                "MCP studio '" + record.id() + "' holds no specification to export."
            );
        }
        try {
            // JsonProcessingException covers both malformed JSON and fields that do not map onto
            // McpStudioEnrichedSpec; it is rethrown with the studio id, and the original error is
            // kept as the cause.
            return objectMapper.readValue(record.specification(), McpStudioEnrichedSpec.class);
        } catch (JsonProcessingException e) {
            throw new TechnicalDomainException(
                "The stored specification of MCP studio '" + record.id() + "' cannot be read: " + e.getMessage(),
                e
            );
        }
    }

    /** Resolves a composed id to its slug-keyed ref, checking the catalog still holds the expected kind. */
    private McpProxyExport.ItemRef itemRef(
        String environmentId,
        UUID itemId,
        String expectedKind,
        @Nullable String alias,
        SourceRefs sources
    ) {
        // The lookup is scoped to the environment, so an id belonging to another environment
        // counts as not found.
        CatalogItem item = readCatalog(() -> catalogItemRepository.findById(environmentId, itemId))
            .orElseThrow(() ->
                new InvalidCatalogReferenceException(
                    InvalidCatalogReferenceException.Code.CATALOG_REFERENCE_NOT_FOUND,
                    "The studio references a " +
                    expectedKind +
                    " (" +
                    itemId +
                    ") that is no longer in this environment's catalog."
                )
            );
        // The kind is re-derived from the stored item's type, not trusted from the specification,
        // so an id whose item changed type is rejected here.
        String kind = kindOf(item);
        if (!expectedKind.equals(kind)) {
            throw new InvalidCatalogReferenceException(
                InvalidCatalogReferenceException.Code.CATALOG_REFERENCE_MISMATCH,
                "The studio references " +
                itemId +
                " as a " +
                expectedKind +
                " but the catalog holds a " +
                kind +
                "."
            );
        }
        // The slug comes from the current catalog item, and the source ref is resolved through the
        // shared cache.
        return new McpProxyExport.ItemRef(kind, item.slug(), alias, sources.of(item.sourceId()));
    }

    /**
     * Maps the three item types to their export kind strings; any other type falls back to its
     * simple class name, so a server id listed as a tool reports "holds a McpServer".
     */
    private static String kindOf(CatalogItem item) {
        return switch (item) {
            case McpTool ignored -> TOOL_KIND;
            case McpPrompt ignored -> PROMPT_KIND;
            case McpResource ignored -> RESOURCE_KIND;
            default -> item.getClass().getSimpleName();
        };
    }

    /** Runs a catalog read, wrapping a catalog-storage failure as a typed outage. */
    private static <T> T readCatalog(Supplier<T> read) {
        // Only the supplier's own exceptions are wrapped; the orElseThrow calls sit outside the
        // supplier, so not-found errors are not turned into outages.
        try {
            return read.get();
        } catch (RuntimeException e) {
            throw new CatalogUnavailableException("The catalog could not be read while exporting the studio.", e);
        }
    }

    /** Memoising source-id -> export ref converter for one export pass. */
    private final class SourceRefs {

        private final String environmentId;
        /**
         * Filled by computeIfAbsent; a failed resolve leaves no entry behind.
         */
        private final Map<UUID, McpProxyExport.SourceRef> resolved = new HashMap<>();

        private SourceRefs(String environmentId) {
            this.environmentId = environmentId;
        }

        McpProxyExport.SourceRef of(UUID sourceId) {
            return resolved.computeIfAbsent(sourceId, this::resolve);
        }

        private McpProxyExport.SourceRef resolve(UUID sourceId) {
            // An mcp-server source is its server item - addressed by kind+slug, like contributed items.
            Optional<CatalogItem> server = readCatalog(() -> catalogItemRepository.findById(environmentId, sourceId))
                .filter(McpServer.class::isInstance);
            // Server items are checked first, giving ("mcp-server", slug), which the import
            // resolver reads back as an item lookup by kind and slug.
            if (server.isPresent()) {
                return new McpProxyExport.SourceRef("mcp-server", server.get().slug());
            }
            // Any other id must be a catalog source, whose ref name comes from its typed
            // definition, for example an APIM API source's apiName.
            return readCatalog(() -> catalogSourceRepository.findById(environmentId, sourceId))
                .map(source ->
                    new McpProxyExport.SourceRef(source.sourceKind(), CatalogSourceNames.nameOf(source.definition()))
                )
                .orElseThrow(() ->
                    new InvalidCatalogReferenceException(
                        InvalidCatalogReferenceException.Code.CATALOG_REFERENCE_NOT_FOUND,
                        "The studio references a catalog source (" +
                        sourceId +
                        ") that is no longer in this environment."
                    )
                );
        }
    }
}
