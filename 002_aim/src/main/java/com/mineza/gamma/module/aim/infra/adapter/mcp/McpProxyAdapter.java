package com.mineza.gamma.module.aim.infra.adapter.mcp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.common.mcp.spec.McpProtocolVersion;
import com.mineza.gamma.module.aim.core.mcp.exception.InvalidMcpProxyRequestException;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxy;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyApimConfiguration;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyDetail;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyEndpoint;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyEndpointGroup;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyMode;
import com.mineza.gamma.module.aim.core.mcp.model.McpStatus;
import com.mineza.gamma.module.aim.core.mcp.model.McpUpstreamAuth;
import com.mineza.gamma.module.aim.core.mcp.model.McpVisibility;
import com.mineza.gamma.module.aim.infra.adapter.shared.V4HttpApiDefinitionAdapter;
import com.mineza.gamma.module.aim.infra.service_provider.mcp.McpUpstreamAuthConnectorMapper;

import io.gravitee.apim.core.exception.TechnicalDomainException;
import io.gravitee.common.component.Lifecycle;
import io.gravitee.definition.model.v4.endpointgroup.Endpoint;
import io.gravitee.definition.model.v4.endpointgroup.EndpointGroup;
import io.gravitee.definition.model.v4.flow.Flow;
import io.gravitee.repository.management.model.Api;
import io.gravitee.repository.management.model.LifecycleState;
import io.gravitee.repository.management.model.Visibility;
import io.gravitee.rest.api.model.v4.api.ApiEntity;

import java.time.Instant;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.CustomLog;

import org.jspecify.annotations.Nullable;

/**
 * Converts APIM {@link Api}/{@link ApiEntity} to core {@link McpProxy}, and
 * Jackson-parses the V4 API definition into a {@link McpProxyApimConfiguration}.
 *
 * <p>The adapter reads the V4 listener entrypoints and the primary endpoint of the first
 * endpoint group via tolerant {@code @JsonIgnoreProperties} records, reusing the
 * {@link McpProtocolVersion} value object as the wire type directly.
 * Lifecycle/visibility/dates/endpoint-groups come from the {@code Api} + V4 definition.
 */
@CustomLog
public final class McpProxyAdapter {

    /**
     * Compared case-sensitively against each entrypoint type; any match makes the proxy STUDIO.
     */
    private static final String MCP_STUDIO_ENTRYPOINT_TYPE = "mcp-studio";

    private McpProxyAdapter() {}

    /**
     * Only STARTED maps to RUNNING; every other state, including null, maps to STOPPED.
     */
    public static McpProxy toCoreModel(Api source) {
        return McpProxy.fromApim(
            source.getId(),
            source.getName(),
            toStatus(source.getLifecycleState())
        );
    }

    /**
     * Summary conversion from an {@link ApiEntity}, whose lifecycle is carried as a
     * {@link Lifecycle.State}.
     */
    public static McpProxy toCoreModel(ApiEntity source) {
        return McpProxy.fromApim(
            source.getId(),
            source.getName(),
            toStatus(source.getState())
        );
    }

    public static McpProxyDetail toCoreDetail(
        Api api,
        io.gravitee.definition.model.v4.@Nullable Api v4Definition,
        ObjectMapper objectMapper
    ) {
        // Mode is resolved first because the server URL is only read for PROXY mode.
        final var mode = modeOf(v4Definition);
        // Only a PROXY-mode API reads its server URL from the endpoint's `target`; STUDIO keeps it empty.
        final var serverUrl = mode == McpProxyMode.PROXY
            ? V4HttpApiDefinitionAdapter.extractEndpointConfigurationField(v4Definition, "target", objectMapper)
            : null;
        return McpProxyDetail
            .fromApim(
                api.getId(),
                api.getName(),
                toStatus(api.getLifecycleState()),
                api.getVersion(),
                toVisibility(api.getVisibility()),
                toInstant(api.getCreatedAt()),
                toInstant(api.getUpdatedAt()),
                toEndpointGroups(v4Definition, objectMapper)
            )
            .withMode(mode)
            .withApimDerivedConnection(V4HttpApiDefinitionAdapter.extractContextPath(v4Definition), serverUrl)
            .withDescription(api.getDescription())
            .withFgaEnabled(detectFgaEnabled(v4Definition));
    }

    /**
     * An MCP proxy is {@link McpProxyMode#STUDIO} when one of its entrypoints is the
     * {@code mcp-studio} type; anything else is an imported {@link McpProxyMode#PROXY}.
     * Keyed on the entrypoint type, not the upstream target.
     */
    static McpProxyMode modeOf(io.gravitee.definition.model.v4.@Nullable Api v4Definition) {
        // A null definition, null listeners or null entrypoints count as no entrypoints, which
        // gives PROXY.
        final boolean servesStudio = Optional.ofNullable(v4Definition)
            .map(io.gravitee.definition.model.v4.Api::getListeners)
            .orElse(List.of())
            .stream()
            .flatMap(
                listener -> Optional.ofNullable(listener.getEntrypoints())
                    .orElse(List.of())
                    .stream()
            )
            .anyMatch(entrypoint -> MCP_STUDIO_ENTRYPOINT_TYPE.equals(entrypoint.getType()));
        return servesStudio ? McpProxyMode.STUDIO : McpProxyMode.PROXY;
    }

    /**
     * Parses the configuration-bearing values off the V4 listener + endpoint: the listener
     * entrypoint {@code supportedProtocolVersions} and the primary endpoint {@code target} /
     * {@code upstreamAuth} / backend {@code supportedProtocolVersions} + {@code protocolVersion},
     * together with the context path.
     */
    public static McpProxyApimConfiguration toConfiguration(
        io.gravitee.definition.model.v4.Api definition,
        ObjectMapper objectMapper
    ) {
        // Proxy-level versions = union across listener entrypoints.
        final Set<McpProtocolVersion> entrypointVersions = Optional.ofNullable(definition.getListeners())
            .orElse(List.of())
            .stream()
            .flatMap(
                listener -> Optional.ofNullable(listener.getEntrypoints())
                    .orElse(List.of())
                    .stream()
            )
            .map(entrypoint -> read(entrypoint.getConfiguration(), EntrypointConfig.class, EntrypointConfig.NONE, objectMapper))
            .flatMap(config -> toVersions(config.supportedProtocolVersions()).stream())
            .collect(Collectors.toUnmodifiableSet());
        // Only the first endpoint of the first endpoint group is read; any others are ignored. A
        // missing group or endpoint gives NONE, so target and upstreamAuth are null and the
        // backend versions are empty.
        final var endpoint = Optional.ofNullable(definition.getEndpointGroups())
            .flatMap(groups -> groups.stream().findFirst())
            .flatMap(group -> Optional.ofNullable(group.getEndpoints()).flatMap(endpoints -> endpoints.stream().findFirst()))
            .map(found -> read(found.getConfiguration(), EndpointConfig.class, EndpointConfig.NONE, objectMapper))
            .orElse(EndpointConfig.NONE);
        return new McpProxyApimConfiguration(
            V4HttpApiDefinitionAdapter.extractContextPath(definition),
            endpoint.target(),
            endpoint.upstreamAuth(),
            entrypointVersions,
            endpoint.versions()
        );
    }

    /**
     * The managed upstream-auth of each V4 endpoint group, keyed by endpoint-group name.
     * Only groups among {@code backendNames} contribute, and only when the first endpoint's
     * upstream auth is a type other than {@code none}.
     */
    public static Map<String, McpUpstreamAuth> toBackendUpstreamAuth(
        io.gravitee.definition.model.v4.Api definition,
        Set<String> backendNames,
        ObjectMapper objectMapper
    ) {
        // Insertion order follows the endpoint-group order. A repeated group name overwrites the
        // earlier entry.
        final Map<String, McpUpstreamAuth> byBackendName = new LinkedHashMap<>();
        for (var group : Optional.ofNullable(definition.getEndpointGroups()).orElse(List.of())) {
            if (!backendNames.contains(group.getName())) continue;
            // Only each group's first endpoint counts. An endpoint without upstreamAuth maps to
            // null, which empties the Optional and skips the group. An auth with no "type" key is
            // not "none", so it still goes to the connector mapper.
            Optional.ofNullable(group.getEndpoints())
                .flatMap(endpoints -> endpoints.stream().findFirst())
                .map(endpoint ->
                    read(endpoint.getConfiguration(), EndpointConfig.class, EndpointConfig.NONE, objectMapper).upstreamAuth()
                )
                .filter(auth -> !"none".equals(auth.get("type")))
                // An upstream auth that cannot be mapped to the managed connector is refused
                // rather than silently dropped.
                .ifPresent(auth -> byBackendName.put(group.getName(), toDeployedUpstreamAuth(group.getName(), auth)));
        }
        return byBackendName;
    }

    private static McpUpstreamAuth toDeployedUpstreamAuth(String groupName, Map<String, Object> auth) {
        // One unmappable group aborts the whole conversion; no partial map is returned.
        return McpUpstreamAuthConnectorMapper.fromModelledConnectorMap(auth).orElseThrow(() ->
            new InvalidMcpProxyRequestException(
                "The upstreamAuth the endpoint group [%s] deploys cannot be kept: %s".formatted(
                    groupName,
                    McpUpstreamAuth.unsupportedType(auth.get("type"))
                )
            )
        );
    }

    // Tolerant subset records — only the supportedProtocolVersions / protocolVersion / target / upstreamAuth fields we need.

    @JsonIgnoreProperties(ignoreUnknown = true)
    private record EntrypointConfig(@Nullable List<String> supportedProtocolVersions) {
        /**
         * Stands in for an absent or blank entrypoint configuration and contributes no versions.
         */
        static final EntrypointConfig NONE = new EntrypointConfig(null);
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private record EndpointConfig(
        @Nullable String target,
        @Nullable Map<String, Object> upstreamAuth,
        @Nullable List<String> supportedProtocolVersions,
        @Nullable String protocolVersion
    ) {
        /**
         * All fields null, so versions() is empty and target/upstreamAuth stay null.
         */
        static final EndpointConfig NONE = new EndpointConfig(null, null, null, null);

        /**
         * The {@code supportedProtocolVersions} list wins; a single non-blank
         * {@code protocolVersion} is used only when the list is empty.
         */
        Set<McpProtocolVersion> versions() {
            final Set<McpProtocolVersion> full = toVersions(supportedProtocolVersions);
            // A list of two versions gives those two and ignores protocolVersion. A null or empty
            // list with a non-blank protocolVersion gives a one-element set.
            if (full.isEmpty() && protocolVersion != null && !protocolVersion.isBlank()) {
                return Set.of(McpProtocolVersion.of(protocolVersion));
            }
            return full;
        }
    }

    /**
     * Null gives an empty set. Duplicate strings collapse into one element.
     */
    private static Set<McpProtocolVersion> toVersions(@Nullable List<String> values) {
        return values == null
            ? Set.of()
            : values.stream().map(McpProtocolVersion::of).collect(Collectors.toUnmodifiableSet());
    }

    private static <T> T read(@Nullable String json, Class<T> type, T whenAbsent, ObjectMapper objectMapper) {
        if (json == null || json.isBlank()) return whenAbsent;
        try {
            return objectMapper.readValue(json, type);
        } catch (JsonProcessingException exception) {
            throw new TechnicalDomainException("Failed to parse an MCP proxy connector configuration: " + exception.getMessage(), exception);
        }
    }

    /**
     * Heuristic for whether a proxy is FGA-enabled: a request-flow step on the API definition
     * uses the {@code authz-pep} policy.
     */
    static boolean detectFgaEnabled(io.gravitee.definition.model.v4.@Nullable Api v4Definition) {
        // A flow with a null request is skipped. The policy id is compared exactly.
        if (v4Definition == null || v4Definition.getFlows() == null) return false;
        return v4Definition
            .getFlows()
            .stream()
            .map(Flow::getRequest)
            .filter(Objects::nonNull)
            .flatMap(Collection::stream)
            .anyMatch(step -> "authz-pep".equals(step.getPolicy()));
    }

    static McpStatus toStatus(@Nullable LifecycleState state) {
        return state == LifecycleState.STARTED ? McpStatus.RUNNING : McpStatus.STOPPED;
    }

    /**
     * Variant deriving the status directly from a {@link Lifecycle.State}.
     */
    static McpStatus toStatus(Lifecycle.@Nullable State state) {
        // Same rule as the LifecycleState variant: only STARTED is RUNNING.
        return state == Lifecycle.State.STARTED ? McpStatus.RUNNING : McpStatus.STOPPED;
    }

    static @Nullable McpVisibility toVisibility(@Nullable Visibility visibility) {
        if (visibility == null) return null;
        // This switch has no default, so a new Visibility constant fails compilation until it is
        // mapped here.
        return switch (visibility) {
            case PUBLIC -> McpVisibility.PUBLIC;
            case PRIVATE -> McpVisibility.PRIVATE;
        };
    }

    static @Nullable Instant toInstant(@Nullable Date date) {
        return date == null ? null : date.toInstant();
    }

    /**
     * Maps the V4 endpoint groups from the parsed proxy definition into AIM's adapter
     * types. Returns an empty list when the definition is absent or has no endpoint groups.
     */
    static List<McpProxyEndpointGroup> toEndpointGroups(
        io.gravitee.definition.model.v4.@Nullable Api v4Definition,
        ObjectMapper objectMapper
    ) {
        if (v4Definition == null || v4Definition.getEndpointGroups() == null) return List.of();
        return v4Definition.getEndpointGroups().stream().map(group -> toEndpointGroup(group, objectMapper)).toList();
    }

    private static McpProxyEndpointGroup toEndpointGroup(EndpointGroup group, ObjectMapper objectMapper) {
        // Null when there is no load balancer or when it has no type.
        final McpProxyEndpointGroup.LoadBalancer loadBalancer = Optional
            .ofNullable(group.getLoadBalancer())
            .map(lb -> lb.getType() == null ? null : new McpProxyEndpointGroup.LoadBalancer(lb.getType().name()))
            .orElse(null);
        // Null endpoints become an empty list, so the group is still emitted.
        final List<McpProxyEndpoint> endpoints = group.getEndpoints() == null
            ? List.of()
            : group.getEndpoints().stream().map(e -> toEndpoint(e, objectMapper)).toList();
        return new McpProxyEndpointGroup(
            group.getName(),
            group.getType(),
            loadBalancer,
            endpoints,
            V4HttpApiDefinitionAdapter.parseEndpointConfiguration(group.getSharedConfiguration(), objectMapper)
        );
    }

    private static McpProxyEndpoint toEndpoint(Endpoint endpoint, ObjectMapper objectMapper) {
        return new McpProxyEndpoint(
            endpoint.getName(),
            endpoint.getType(),
            endpoint.getWeight(),
            endpoint.isSecondary(),
            V4HttpApiDefinitionAdapter.parseEndpointConfiguration(endpoint.getConfiguration(), objectMapper)
        );
    }
}
