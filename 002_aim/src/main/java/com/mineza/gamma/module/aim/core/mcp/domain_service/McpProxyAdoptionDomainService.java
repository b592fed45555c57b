package com.mineza.gamma.module.aim.core.mcp.domain_service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.common.mcp.spec.McpProtocolVersion;
import com.mineza.gamma.module.aim.core.mcp.exception.McpProxyNotFoundException;
import com.mineza.gamma.module.aim.core.mcp.model.CreateMcpProxyCommand;
import com.mineza.gamma.module.aim.core.mcp.model.CreateMcpProxyPlanCommand;
import com.mineza.gamma.module.aim.core.mcp.model.CreateMcpStudioCommand;
import com.mineza.gamma.module.aim.core.mcp.model.McpDeployedStudioItems;
import com.mineza.gamma.module.aim.core.mcp.model.McpProtocolVersionPolicy;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyApimConfiguration;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyDetail;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyGammaRecord;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyMode;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyPrimaryOwner;
import com.mineza.gamma.module.aim.core.mcp.model.McpStudioBackend;
import com.mineza.gamma.module.aim.core.mcp.model.McpStudioEnrichedSpec;
import com.mineza.gamma.module.aim.core.mcp.model.McpStudioRawSpecification;
import com.mineza.gamma.module.aim.core.mcp.model.McpUpstreamAuth;
import com.mineza.gamma.module.aim.core.mcp.port.repository.ApimMcpProxyRepository;
import com.mineza.gamma.module.aim.core.mcp.port.repository.GammaMcpProxyRepository;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.McpProxyPrimaryOwnerPort;
import com.mineza.gamma.module.aim.core.shared.DuplicateEntityIds;
import com.mineza.gamma.module.aim.core.shared.ProxyEntityId;

import io.gravitee.apim.core.DomainService;
import io.gravitee.apim.core.exception.TechnicalDomainException;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.time.Clock;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Keeps a Gamma record for each MCP proxy deployed in APIM. It adopts instances that have no
 * record and re-captures a studio's specification when it no longer covers the deployed items.
 */
@DomainService
@RequiredArgsConstructor
public class McpProxyAdoptionDomainService {

    private final ApimMcpProxyRepository apimSource;
    private final GammaMcpProxyRepository gammaRepository;
    private final McpProxyPrimaryOwnerPort primaryOwners;
    private final Clock clock;
    private final McpStudioDeployedSpecificationDomainService deployedSpecification;
    private final McpStudioSpecificationEnrichmentDomainService enrichment;
    private final ObjectMapper objectMapper;

    /**
     * Ensures that an MCP proxy deployed in APIM is tracked in Gamma's repository, adopting it when no record
     * exists. For a studio whose recorded specification is no longer in step with the deployed items, the
     * deployed specification is captured again.
     */
    public McpProxyGammaRecord ensureAdopted(String apiId, ExecutionContext ctx, String userId) {
        var stored = gammaRepository.findById(apiId, ctx.getEnvironmentId());
        if (stored.isEmpty()) {
            return adopt(apiId, ctx, userId, null);
        }

        var record = stored.get();
        // Only STUDIO records are checked for drift. A PROXY record is returned as stored, with no
        // APIM lookup of deployed items.
        if (record.mode() == McpProxyMode.STUDIO && !inStep(record, ctx.getEnvironmentId())) {
            // The recorded specification has drifted from the deployed items: re-capture it.
            var specification = deployedSpecification(apiId, ctx);
            // The stored record is updated in place rather than adopted again. Only the
            // specification, backends and a timestamp are passed, so the entity id, owner and
            // creation data stay as recorded.
            gammaRepository.updateStudioSpecification(
                apiId,
                serialize(specification.enriched().enrichedSpec()),
                specification.enriched().backends(),
                ctx.getEnvironmentId(),
                clock.instant()
            );
            // Reload the updated record.
            return gammaRepository
                .findById(apiId, ctx.getEnvironmentId())
                .orElseThrow(() -> new McpProxyNotFoundException(apiId));
        }
        return record;
    }

    /**
     * Adopts a studio with a specification and enrichment already resolved by the caller, so the instance is not
     * enriched a second time. An instance that already has a record keeps its recorded specification.
     */
    public McpProxyGammaRecord ensureAdoptedReplacingSpecification(
        String apiId,
        ExecutionContext ctx,
        String userId,
        McpStudioRawSpecification specification,
        McpStudioSpecificationEnrichmentDomainService.Result enriched
    ) {
        // orElseGet runs adoption, with its APIM lookups, only when no record exists. With a
        // record, the given specification and enrichment are ignored.
        return gammaRepository
            .findById(apiId, ctx.getEnvironmentId())
            .orElseGet(() -> adopt(apiId, ctx, userId, new StudioSpecification(specification, enriched)));
    }

    /**
     * The studio as deployed in APIM: the stored record and its stored backend credentials when its specification
     * is in step with the deployed items, otherwise a record carrying the deployed specification, with the
     * upstream credentials of the deployed backends by catalog source id.
     */
    public StudioAsDeployed studioAsDeployed(
        McpProxyDetail deployed,
        @Nullable McpProxyGammaRecord stored,
        ExecutionContext ctx,
        String userId
    ) {
        var environmentId = ctx.getEnvironmentId();

        // When the stored specification is in step, credentials come from Gamma's repository.
        // Otherwise they come from the backends of the deployed specification.
        if (stored != null && inStep(stored, environmentId)) {
            return new StudioAsDeployed(
                stored,
                gammaRepository.findStudioBackendUpstreamAuth(stored.id(), environmentId)
            );
        }

        var specification = deployedSpecification(deployed.id(), ctx);
        var specificationJson = serialize(specification.enriched().enrichedSpec());
        // Nothing is saved here. The result is either a copy of the stored record or a freshly
        // built one, in both cases carrying the deployed specification.
        var toolBundles = stored != null
            ? withSpecification(stored, specificationJson)
            : unrecordedStudio(deployed, ctx, userId, specificationJson);

        var authBySourceId = new LinkedHashMap<UUID, McpUpstreamAuth>();
        specification
            .enriched()
            .backends()
            .forEach(backend -> {
                // Backends without an upstream credential get no entry. With put, a later backend
                // with the same source id replaces an earlier one's credential.
                if (backend.upstreamAuth() != null) {
                    authBySourceId.put(backend.catalogSourceId(), backend.upstreamAuth());
                }
            });
        return new StudioAsDeployed(toolBundles, authBySourceId);
    }

    // Builds, without saving it, the record of a STUDIO instance that has no stored record: the entity id is
    // derived from the deployed name and the record carries the deployed specification.
    private McpProxyGammaRecord unrecordedStudio(
        McpProxyDetail deployed,
        ExecutionContext ctx,
        String userId,
        String specificationJson
    ) {
        var apiId = deployed.id();
        var environmentId = ctx.getEnvironmentId();
        var configuration = apimSource
            .findConfiguration(apiId, environmentId)
            .orElseThrow(() -> new McpProxyNotFoundException(apiId));
        // When the configuration declares no entrypoint versions, the policy default is used, and
        // the record's protocol version is the highest of the resulting set.
        var supportedVersions = McpProtocolVersionPolicy.orDefault(configuration.entrypointVersions());
        return new McpProxyGammaRecord(
            apiId,
            availableEntityId(ProxyEntityId.MCP.fromNameOr(deployed.name(), apiId), environmentId),
            deployed.name(),
            deployed.description(),
            required(configuration.contextPath(), apiId, "HTTP listener path"),
            McpProxyMode.STUDIO,
            null, // serverUrl
            McpProtocolVersionPolicy.highest(supportedVersions),
            supportedVersions,
            null, // endpointProtocolVersions
            null, // upstreamAuth
            environmentId,
            ctx.getOrganizationId(),
            userId,
            clock.instant(),
            specificationJson,
            null // amProvision
        );
    }

    /**
     * Arguments follow the record's component order. Every field except the specification is
     * copied unchanged, including createdAt and amProvision.
     */
    private static McpProxyGammaRecord withSpecification(McpProxyGammaRecord record, String specificationJson) {
        return new McpProxyGammaRecord(
            record.id(),
            record.entityId(),
            record.name(),
            record.description(),
            record.contextPath(),
            record.mode(),
            record.serverUrl(),
            record.protocolVersion(),
            record.supportedProtocolVersions(),
            record.endpointProtocolVersions(),
            record.upstreamAuth(),
            record.environmentId(),
            record.organizationId(),
            record.createdByUserId(),
            record.createdAt(),
            specificationJson,
            record.amProvision()
        );
    }

    /**
     * Called only when no record exists. Throws McpProxyNotFoundException when APIM has neither
     * the API nor its configuration. The owner is APIM's primary owner, or the calling user when
     * there is none.
     */
    private McpProxyGammaRecord adopt(
        String apiId,
        ExecutionContext ctx,
        String userId,
        @Nullable StudioSpecification replacing
    ) {
        var environmentId = ctx.getEnvironmentId();
        var deployed = apimSource.findById(apiId, environmentId).orElseThrow(() -> new McpProxyNotFoundException(apiId));
        var configuration = apimSource
            .findConfiguration(apiId, environmentId)
            .orElseThrow(() -> new McpProxyNotFoundException(apiId));

        // An entity id not yet used in the environment.
        var entityId = availableEntityId(ProxyEntityId.MCP.fromNameOr(deployed.name(), apiId), environmentId);

        var owner = primaryOwners.findPrimaryOwner(ctx.getOrganizationId(), apiId)
            .map(McpProxyPrimaryOwner::id)
            .orElse(userId);

        // A STUDIO requires only a context path. A PROXY also requires an endpoint target, so a
        // PROXY deployed without one cannot be adopted.
        if (deployed.mode() == McpProxyMode.STUDIO) {
            var contextPath = required(configuration.contextPath(), apiId, "HTTP listener path");
            // The caller's specification when given, otherwise the deployed one.
            var specification = replacing != null ? replacing : deployedSpecification(apiId, ctx);
            // The null AM provision means a later delete has no AM rollback to run for this
            // instance.
            return gammaRepository.saveStudio(
                new AdoptedStudio(deployed, configuration, entityId, contextPath, specification),
                serialize(specification.enriched().enrichedSpec()),
                apiId,
                environmentId,
                ctx.getOrganizationId(),
                owner,
                clock.instant(),
                null // adopted, not provisioned by gamma
            );
        }

        return gammaRepository.save(
            new AdoptedProxy(
                deployed,
                configuration,
                entityId,
                required(configuration.contextPath(), apiId, "HTTP listener path"),
                required(configuration.serverUrl(), apiId, "endpoint target")
            ),
            apiId,
            environmentId,
            ctx.getOrganizationId(),
            owner,
            clock.instant(),
            null // adopted, not provisioned by gamma
        );
    }

    // The deployed specification relinked to its catalog sources, enriched with the upstream credential each
    // source's deployed backend carries.
    private StudioSpecification deployedSpecification(String apiId, ExecutionContext ctx) {
        var environmentId = ctx.getEnvironmentId();
        var relinked = deployedSpecification.relinkAll(apiId, environmentId);
        var deployedAuth = apimSource.findBackendUpstreamAuth(
            apiId,
            environmentId,
            relinked.sourceIdByBackendName().keySet()
        );
        var authBySourceId = new LinkedHashMap<UUID, McpUpstreamAuth>();
        // Several backend names can share a source id. putIfAbsent keeps the credential of the
        // first such backend met, and backends with no deployed credential are left out.
        relinked
            .sourceIdByBackendName()
            .forEach((backendName, sourceId) -> {
                var auth = deployedAuth.get(backendName);
                if (auth != null) {
                    authBySourceId.putIfAbsent(sourceId, auth);
                }
            });
        return new StudioSpecification(
            relinked,
            enrichment.enrich(relinked, authBySourceId, ctx.getOrganizationId(), environmentId)
        );
    }

    // Fails when a value the deployed definition must declare is missing or blank.
    private static String required(@Nullable String value, String apiId, String what) {
        // A blank value counts as missing, just like null.
        if (value == null || value.isBlank()) {
            throw new TechnicalDomainException(
                "MCP proxy " + apiId + " is deployed with a definition that declares no " + what + "."
            );
        }
        return value;
    }

    /**
     * A studio's record together with the upstream credentials of its backends, by catalog source id.
     */
    public record StudioAsDeployed(McpProxyGammaRecord record, Map<UUID, McpUpstreamAuth> authBySourceId) {}

    // A raw studio specification together with its enrichment.
    private record StudioSpecification(
        McpStudioRawSpecification raw,
        McpStudioSpecificationEnrichmentDomainService.Result enriched
    ) {}

    // A PROXY adopted from APIM: the intent recorded is the configuration as deployed.
    private record AdoptedProxy(
        McpProxyDetail deployed,
        McpProxyApimConfiguration configuration,
        String entityId,
        String contextPath,
        String serverUrl
    ) implements CreateMcpProxyCommand {
        @Override
        public String name() {
            return deployed.name();
        }

        @Override
        public @Nullable String description() {
            return deployed.description();
        }

        @Override
        public McpProxyMode mode() {
            return McpProxyMode.PROXY;
        }

        /**
         * Uses the endpoint versions after defaulting, not the entrypoint versions.
         */
        @Override
        public McpProtocolVersion protocolVersion() {
            // The highest of the endpoint protocol versions.
            return McpProtocolVersionPolicy.highest(endpointProtocolVersions());
        }

        @Override
        public Set<McpProtocolVersion> entrypointProtocolVersions() {
            return McpProtocolVersionPolicy.orDefault(configuration.entrypointVersions());
        }

        @Override
        public Set<McpProtocolVersion> endpointProtocolVersions() {
            return McpProtocolVersionPolicy.orDefault(configuration.endpointVersions());
        }

        @Override
        public @Nullable Map<String, Object> upstreamAuth() {
            return McpUpstreamAuth.proxyUpstreamAuth(configuration.upstreamAuth());
        }

        /**
         * Adoption records what is already deployed: it adds no plans and requests no deployment.
         */
        @Override
        public List<? extends CreateMcpProxyPlanCommand> plans() {
            return List.of();
        }

        @Override
        public boolean deploy() {
            return false;
        }
    }

    // A STUDIO adopted from APIM, recorded with its raw specification and enriched backends.
    private record AdoptedStudio(
        McpProxyDetail deployed,
        McpProxyApimConfiguration configuration,
        String entityId,
        String contextPath,
        StudioSpecification recorded
    ) implements CreateMcpStudioCommand {
        @Override
        public String name() {
            return deployed.name();
        }

        @Override
        public @Nullable String description() {
            return deployed.description();
        }

        @Override
        public Set<McpProtocolVersion> supportedProtocolVersions() {
            return McpProtocolVersionPolicy.orDefault(configuration.entrypointVersions());
        }

        @Override
        public List<? extends McpStudioBackend> backends() {
            return recorded.enriched().backends();
        }

        @Override
        public McpStudioRawSpecification specification() {
            return recorded.raw();
        }

        @Override
        public List<? extends CreateMcpProxyPlanCommand> plans() {
            return List.of();
        }

        @Override
        public boolean deploy() {
            return false;
        }
    }

    /**
     * True while every tool, prompt and resource id deployed on the instance is in the recorded specification.
     * A record without a specification is never in step.
     */
    private boolean inStep(McpProxyGammaRecord record, String environmentId) {
        // A record with no specification is always re-captured by ensureAdopted and
        // studioAsDeployed.
        if (record.specification() == null) {
            return false;
        }
        var deployed = apimSource.findDeployedStudioItems(record.id(), environmentId);
        // A recorded specification is in step whenever APIM reports no deployed items, even if it
        // lists items itself.
        if (deployed.isEmpty()) {
            // Nothing deployed to drift from.
            return true;
        }
        var recorded = recordedIds(record);
        // Only deployed ids missing from the record count as drift. For example, recorded {a, b}
        // with deployed {a} is in step, while deployed {a, c} is not.
        return (
            Stream.of(
                deployed.tools().stream().map(McpDeployedStudioItems.Tool::id),
                deployed.prompts().stream().map(McpDeployedStudioItems.Item::id),
                deployed.resources().stream().map(McpDeployedStudioItems.Item::id)
            )
                .flatMap(id -> id)
                .allMatch(recorded::contains)
        );
    }

    private Set<String> recordedIds(McpProxyGammaRecord record) {
        final McpStudioEnrichedSpec spec;
        try {
            // An unreadable stored specification fails the call instead of being treated as drift.
            spec = objectMapper.readValue(record.specification(), McpStudioEnrichedSpec.class);
        } catch (JsonProcessingException e) {
            throw new TechnicalDomainException(
                "The stored specification of MCP studio '" + record.id() + "' cannot be read: " + e.getMessage(),
                e
            );
        }
        var ids = new HashSet<String>();
        // Ids are compared as strings, so their toString form must match the deployed ids.
        spec.tools().forEach(t -> ids.add(t.id().toString()));
        spec.prompts().forEach(p -> ids.add(p.id().toString()));
        spec.resources().forEach(r -> ids.add(r.id().toString()));
        return ids;
    }

    private String serialize(McpStudioEnrichedSpec spec) {
        try {
            return objectMapper.writeValueAsString(spec);
        } catch (JsonProcessingException e) {
            throw new TechnicalDomainException("Failed to serialize MCP Studio enriched spec: " + e.getMessage(), e);
        }
    }

    /**
     * The first adoptable id derived from {@code base}, skipping ids already used in the environment (see
     * {@link DuplicateEntityIds}).
     */
    private String availableEntityId(String base, String environmentId) {
        // The repository is queried once for each candidate tried.
        return DuplicateEntityIds.nextAdoptable(base, candidate -> gammaRepository.existsByEntityId(candidate, environmentId));
    }
}
