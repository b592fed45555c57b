/*
 * Replaces an MCP studio's specification. After confirming the studio exists in STUDIO mode, it
 * resolves the raw specification for this catalog and merges requested upstream auth over the
 * persisted bindings. It then enriches the specification into backends plus an enriched spec and
 * validates the request entries and tool names. Backends still lacking auth get their currently
 * deployed auth carried over. The result is written through adoption, the APIM writer and the
 * Gamma repository, in that order. The studio is then reloaded so the output reflects what was
 * stored.
 */
package com.mineza.gamma.module.aim.core.mcp.use_case;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyAdoptionDomainService;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpStudioDeployedSpecificationDomainService;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpStudioSpecificationEnrichmentDomainService;
import com.mineza.gamma.module.aim.core.mcp.exception.McpProxyNotFoundException;
import com.mineza.gamma.module.aim.core.mcp.model.DerivedMcpStudioBackend;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyDetail;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyMode;
import com.mineza.gamma.module.aim.core.mcp.model.McpStudioBackendKind;
import com.mineza.gamma.module.aim.core.mcp.model.McpStudioEnrichedSpec;
import com.mineza.gamma.module.aim.core.mcp.model.McpStudioRawSpecification;
import com.mineza.gamma.module.aim.core.mcp.model.McpStudioUpstreamAuthEntry;
import com.mineza.gamma.module.aim.core.mcp.model.McpUpstreamAuth;
import com.mineza.gamma.module.aim.core.mcp.model.UpdateMcpStudioSpecificationCommand;
import com.mineza.gamma.module.aim.core.mcp.port.repository.ApimMcpProxyRepository;
import com.mineza.gamma.module.aim.core.mcp.port.repository.GammaMcpProxyRepository;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.ApimMcpStudioWriterPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.apim.core.exception.TechnicalDomainException;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.time.Clock;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class UpdateMcpStudioSpecificationUseCase {

    private final McpProxyLookupDomainService lookupService;
    private final GammaMcpProxyRepository gammaRepository;
    private final ApimMcpStudioWriterPort apimWriter;
    private final McpStudioSpecificationEnrichmentDomainService enrichmentService;
    private final ObjectMapper objectMapper;
    private final Clock clock;
    private final McpProxyAdoptionDomainService adoption;
    private final ApimMcpProxyRepository apimSource;
    private final McpStudioDeployedSpecificationDomainService deployedSpecification;

    public Output execute(Input input) {
        var ctx = input.executionContext();

        String envId = ctx.getEnvironmentId();
        // This lookup only gates the call: its detail is discarded, and a missing or non-STUDIO
        // proxy aborts before anything is read or written.
        lookupService
            .findById(ctx, true, input.userId(), input.studioId())
            .filter(d -> d.mode() == McpProxyMode.STUDIO)
            .orElseThrow(() -> new McpProxyNotFoundException(input.studioId()));

        var command = input.command();
        // From here on, the specification is the one returned for this studio and environment, not
        // command.specification() directly.
        McpStudioRawSpecification specification = deployedSpecification.inThisCatalog(
            input.studioId(),
            envId,
            command.specification()
        );

        // A request edits upstream auth by merging over the persisted bindings, so a partial update
        // keeps every other backend's binding. A null entry value removes the binding.
        Map<UUID, McpUpstreamAuth> authByCatalogSourceId = mergeUpstreamAuth(
            input.studioId(),
            envId,
            command.upstreamAuth()
        );

        // Enrichment receives the merged map before it is narrowed below, so it may still hold
        // bindings for sources this specification no longer uses.
        var enrichment = enrichmentService.enrich(
            specification,
            authByCatalogSourceId,
            ctx.getOrganizationId(),
            envId
        );

        // The request's entries are validated against this specification's backends and referenced
        // apis; the merged bindings are then narrowed to the catalog sources this specification uses.
        Set<UUID> referencedApiSourceIds = enrichmentService.referencedApiSourceIds(
            specification.toolIds(),
            envId
        );
        // An empty request list skips this validation; persisted bindings that were merged in are
        // not checked here.
        if (!command.upstreamAuth().isEmpty()) {
            // The set includes removal entries (null auth) as well as assignments, so both are
            // checked against the derived backends and referenced api sources.
            var requestAuthSourceIds = command
                .upstreamAuth()
                .stream()
                .map(McpStudioUpstreamAuthEntry::catalogSourceId)
                .collect(Collectors.toSet());
            enrichmentService.validateUpstreamAuthCatalogSourceIds(
                requestAuthSourceIds,
                enrichment.backends(),
                referencedApiSourceIds
            );
        }
        // This mutates authByCatalogSourceId in place.
        retainUpstreamAuthForSpecification(authByCatalogSourceId, enrichment.backends(), referencedApiSourceIds);
        enrichmentService.validateUniqueEffectiveToolNames(enrichment.enrichedSpec());
        // Serialization happens before any write, so a failure aborts before adoption or either
        // store is touched.
        String enrichedSpecJson = serializeSpec(enrichment.enrichedSpec());
        Instant now = clock.instant();

        // Derived backends without upstream auth keep the auth currently deployed for them, except
        // those the request declared with a null auth, which is an explicit removal.
        var backends = keepDeployedUpstreamAuth(
            input.studioId(),
            envId,
            enrichment.backends(),
            declaredWithoutUpstreamAuth(command)
        );
        // Adoption gets a Result rebuilt with the carried-over backends in place of
        // enrichment.backends(). The same backends list then goes to the APIM writer and the Gamma
        // repository.
        adoption.ensureAdoptedReplacingSpecification(
            input.studioId(),
            ctx,
            input.userId(),
            specification,
            new McpStudioSpecificationEnrichmentDomainService.Result(enrichment.enrichedSpec(), backends)
        );
        apimWriter.updateSpecification(input.studioId(), backends, enrichment.enrichedSpec(), ctx, input.userId());
        gammaRepository.updateStudioSpecification(input.studioId(), enrichedSpecJson, backends, envId, now);

        // Reloaded after the writes so the output shows stored state; unlike the first lookup,
        // this one has no STUDIO filter.
        McpProxyDetail detail = lookupService
            .findById(ctx, true, input.userId(), input.studioId())
            .orElseThrow(() -> new McpProxyNotFoundException(input.studioId()));
        return new Output(detail);
    }

    /**
     * Returns the list unchanged when no backend qualifies, which skips the APIM query. Otherwise
     * it queries deployed auth for the qualifying backend names and substitutes it wherever a name
     * matches. Exclusion works by catalog source id, but matching works by name. Example: backend
     * A has no auth, B has auth, and C has no auth but was declared null. Only A is queried, and A
     * gets the deployed auth if it is found.
     */
    private List<DerivedMcpStudioBackend> keepDeployedUpstreamAuth(
        String studioId,
        String environmentId,
        List<DerivedMcpStudioBackend> backends,
        Set<UUID> declaredWithoutUpstreamAuth
    ) {
        var carriedOver = backends
            .stream()
            .filter(backend -> lacksUpstreamAuth(backend) && !declaredWithoutUpstreamAuth.contains(backend.catalogSourceId()))
            .map(DerivedMcpStudioBackend::name)
            .collect(Collectors.toSet());
        if (carriedOver.isEmpty()) {
            return backends;
        }
        var deployed = apimSource.findBackendUpstreamAuth(studioId, environmentId, carriedOver);
        return backends
            .stream()
            .map(backend -> deployed.containsKey(backend.name()) ? backend.withUpstreamAuth(deployed.get(backend.name())) : backend)
            .toList();
    }

    /**
     * MCP_WORKFLOW backends never count as lacking auth, so none is carried over for them.
     */
    private static boolean lacksUpstreamAuth(DerivedMcpStudioBackend backend) {
        return backend.upstreamAuth() == null && backend.kind() != McpStudioBackendKind.MCP_WORKFLOW;
    }

    /**
     * Collects the catalog source ids of request entries with null auth; these explicit removals
     * are kept out of carry-over.
     */
    private static Set<UUID> declaredWithoutUpstreamAuth(UpdateMcpStudioSpecificationCommand command) {
        return command
            .upstreamAuth()
            .stream()
            .filter(entry -> entry.upstreamAuth() == null)
            .map(McpStudioUpstreamAuthEntry::catalogSourceId)
            .collect(Collectors.toSet());
    }

    /**
     * Copies the persisted bindings into a new HashMap, so removals leave the repository's map
     * untouched. Entries are applied in list order and the last one for an id wins: [put X,
     * remove] ends with no binding, while [remove, put X] ends with X.
     */
    private Map<UUID, McpUpstreamAuth> mergeUpstreamAuth(
        String studioId,
        String environmentId,
        List<McpStudioUpstreamAuthEntry> entries
    ) {
        var merged = new HashMap<UUID, McpUpstreamAuth>(
            gammaRepository.findStudioBackendUpstreamAuth(studioId, environmentId)
        );
        for (var entry : entries) {
            if (entry.upstreamAuth() == null) {
                merged.remove(entry.catalogSourceId());
            } else {
                merged.put(entry.catalogSourceId(), entry.upstreamAuth());
            }
        }
        return merged;
    }

    /**
     * Keeps only ids in the union of referenced api source ids and derived backend catalog source
     * ids. Example: map {s1, s2, s3}, referenced {s1} and backends {s2} leaves {s1, s2}.
     */
    private static void retainUpstreamAuthForSpecification(
        Map<UUID, McpUpstreamAuth> authByCatalogSourceId,
        List<DerivedMcpStudioBackend> derivedBackends,
        Set<UUID> referencedApiSourceIds
    ) {
        var knownCatalogSourceIds = new HashSet<>(referencedApiSourceIds);
        derivedBackends.forEach(backend -> knownCatalogSourceIds.add(backend.catalogSourceId()));
        authByCatalogSourceId.keySet().retainAll(knownCatalogSourceIds);
    }

    /**
     * Jackson failures are rethrown as TechnicalDomainException, keeping the cause and its
     * message.
     */
    private String serializeSpec(McpStudioEnrichedSpec spec) {
        try {
            return objectMapper.writeValueAsString(spec);
        } catch (JsonProcessingException e) {
            throw new TechnicalDomainException("Failed to serialize MCP Studio enriched spec: " + e.getMessage(), e);
        }
    }

    /**
     * command carries the specification and the upstream auth entries; each entry names a catalog
     * source id with an auth value or null.
     */
    public record Input(
        ExecutionContext executionContext,
        String userId,
        String studioId,
        UpdateMcpStudioSpecificationCommand command
    ) {}

    public record Output(McpProxyDetail detail) {}
}
