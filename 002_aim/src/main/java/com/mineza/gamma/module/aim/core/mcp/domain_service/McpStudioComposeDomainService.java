/*
 * Builds a create-studio command ready to persist, by validating the request and then using the
 * enrichment service to turn its raw specification into backends and an enriched spec. The request
 * is checked first. Next, upstream auth is indexed by catalog source id, backends are derived, and
 * the auth entries are checked against those backends and the referenced API sources. The command
 * is then wrapped so its backends are the derived ones, and its specification is enriched and
 * checked for duplicate effective tool names. The result carries the wrapped command, the enriched
 * spec and that spec's JSON.
 */
package com.mineza.gamma.module.aim.core.mcp.domain_service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.common.mcp.spec.McpProtocolVersion;
import com.mineza.gamma.module.aim.core.mcp.exception.InvalidMcpProxyRequestException;
import com.mineza.gamma.module.aim.core.mcp.model.CreateMcpProxyPlanCommand;
import com.mineza.gamma.module.aim.core.mcp.model.CreateMcpStudioCommand;
import com.mineza.gamma.module.aim.core.mcp.model.DerivedMcpStudioBackend;
import com.mineza.gamma.module.aim.core.mcp.model.McpIdentityProvider;
import com.mineza.gamma.module.aim.core.mcp.model.McpProtocolVersionPolicy;
import com.mineza.gamma.module.aim.core.mcp.model.McpStudioBackend;
import com.mineza.gamma.module.aim.core.mcp.model.McpStudioEnrichedSpec;
import com.mineza.gamma.module.aim.core.mcp.model.McpStudioRawSpecification;
import com.mineza.gamma.module.aim.core.mcp.model.McpStudioUpstreamAuthEntry;
import com.mineza.gamma.module.aim.core.mcp.model.McpUpstreamAuth;

import io.gravitee.apim.core.DomainService;
import io.gravitee.apim.core.exception.TechnicalDomainException;
import io.gravitee.definition.model.v4.flow.Flow;
import io.gravitee.definition.model.v4.flow.execution.FlowExecution;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

@DomainService
@AllArgsConstructor
public class McpStudioComposeDomainService {

    private final McpStudioSpecificationEnrichmentDomainService enrichmentService;
    /**
     * Used only to turn the enriched spec into the JSON string returned in Composed.
     */
    private final ObjectMapper objectMapper;

    /**
     * The same auth map from indexUpstreamAuth goes to both deriveBackends and enrich, so both see
     * the same credential for each catalog source id.
     */
    public Composed compose(CreateMcpStudioCommand command, String organizationId, String environmentId) {
        validate(command);
        Map<UUID, McpUpstreamAuth> authByCatalogSourceId = indexUpstreamAuth(command.upstreamAuth());

        Set<UUID> referencedApiSourceIds = enrichmentService.referencedApiSourceIds(
            command.specification().toolIds(),
            environmentId
        );

        List<DerivedMcpStudioBackend> derivedBackends = enrichmentService.deriveBackends(
            command.specification(),
            authByCatalogSourceId,
            organizationId,
            environmentId
        );

        // This id set comes from every upstream auth entry, including those whose auth is null.
        // The map built above drops such entries, so an entry with null auth is still checked
        // here.
        enrichmentService.validateUpstreamAuthCatalogSourceIds(
            command.upstreamAuth().stream().map(McpStudioUpstreamAuthEntry::catalogSourceId).collect(Collectors.toSet()),
            derivedBackends,
            referencedApiSourceIds
        );

        // Only backends() changes in the wrapper; specification() still returns the original's, so
        // enrich below sees the same raw specification as deriveBackends did.
        CreateMcpStudioCommand effectiveCommand = withDerivedBackends(command, derivedBackends);

        McpStudioEnrichedSpec enrichedSpec = enrichmentService.enrich(
            effectiveCommand.specification(),
            authByCatalogSourceId,
            organizationId,
            environmentId
        ).enrichedSpec();
        // Name uniqueness is checked on the enriched spec, after enrichment has produced the
        // effective tool names.
        enrichmentService.validateUniqueEffectiveToolNames(enrichedSpec);

        return new Composed(effectiveCommand, enrichedSpec, serializeSpec(enrichedSpec));
    }

    private static void validate(CreateMcpStudioCommand command) {
        // A null or empty version set is rejected here, before the policy check sees it.
        if (command.supportedProtocolVersions() == null || command.supportedProtocolVersions().isEmpty()) {
            throw new InvalidMcpProxyRequestException("At least one supported protocol version is required.");
        }
        McpProtocolVersionPolicy.requireServable("supportedProtocolVersions", command.supportedProtocolVersions());
        // Plans are optional; a null list skips plan security validation entirely.
        if (command.plans() != null) {
            McpPlanSecurityValidator.validatePlans(command.plans());
        }
    }

    /**
     * Entries with null upstreamAuth are filtered out before collecting, because Collectors.toMap
     * throws on null values. When two entries share a catalogSourceId, the later one wins: entries
     * for id X with auth A then B yield X -> B.
     */
    private static Map<UUID, McpUpstreamAuth> indexUpstreamAuth(List<McpStudioUpstreamAuthEntry> entries) {
        return entries
            .stream()
            .filter(entry -> entry.upstreamAuth() != null)
            .collect(
                Collectors.toMap(
                    McpStudioUpstreamAuthEntry::catalogSourceId,
                    McpStudioUpstreamAuthEntry::upstreamAuth,
                    (a, b) -> b
                )
            );
    }

    private String serializeSpec(McpStudioEnrichedSpec spec) {
        try {
            return objectMapper.writeValueAsString(spec);
        } catch (JsonProcessingException e) {
            // The Jackson failure is kept as the cause, and its message is appended to the new
            // message.
            throw new TechnicalDomainException("Failed to serialize MCP Studio enriched spec: " + e.getMessage(), e);
        }
    }

    /**
     * Returns a view of {@code original} whose {@code backends()} is the derived backend set; every other
     * accessor delegates to {@code original}.
     */
    private static CreateMcpStudioCommand withDerivedBackends(CreateMcpStudioCommand original, List<DerivedMcpStudioBackend> backends) {
        // The wrapper delegates on each call, and the derived list is returned as given, not
        // copied.
        return new CreateMcpStudioCommand() {
            @Override
            public String id() {
                return original.id();
            }

            @Override
            public String entityId() {
                return original.entityId();
            }

            @Override
            public String version() {
                return original.version();
            }

            @Override
            public boolean deploy() {
                return original.deploy();
            }

            @Override
            public FlowExecution flowExecution() {
                return original.flowExecution();
            }

            @Override
            public List<Flow> flows() {
                return original.flows();
            }

            @Override
            public List<McpIdentityProvider> identityProviders() {
                return original.identityProviders();
            }

            @Override
            public String name() {
                return original.name();
            }

            @Override
            public String description() {
                return original.description();
            }

            @Override
            public String contextPath() {
                return original.contextPath();
            }

            @Override
            public java.util.Set<McpProtocolVersion> supportedProtocolVersions() {
                return original.supportedProtocolVersions();
            }

            @Override
            public List<? extends McpStudioBackend> backends() {
                return backends;
            }

            @Override
            public McpStudioRawSpecification specification() {
                return original.specification();
            }

            @Override
            public List<? extends CreateMcpProxyPlanCommand> plans() {
                return original.plans();
            }

            @Override
            public boolean fgaEnabled() {
                return original.fgaEnabled();
            }

            @Override
            public List<McpStudioUpstreamAuthEntry> upstreamAuth() {
                return original.upstreamAuth();
            }
        };
    }

    public record Composed(CreateMcpStudioCommand command, McpStudioEnrichedSpec enrichedSpec, String enrichedSpecJson) {
        public List<DerivedMcpStudioBackend> backends() {
            // Casts each backend to DerivedMcpStudioBackend. This holds for the command built in
            // compose, because its backends() returns the derived list. A Composed built around
            // any other command whose backends are of another type throws ClassCastException here.
            return command.backends().stream().map(DerivedMcpStudioBackend.class::cast).toList();
        }
    }
}
