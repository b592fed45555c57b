/*
 * Converts SCIM connection data between REST and core in both directions. Outbound, connections,
 * sync runs, probe results and discovery results become response DTOs, and private helpers build
 * the nested attribute mapping, discovery snapshot, capability and pagination parts. Inbound,
 * create and update requests become commands; the attribute mapping is lowered through toMapping,
 * and on update the token first passes through blankToAbsent. All methods are static and share no
 * state.
 */
package com.mineza.gamma.authorization.rest.resource.mapper.scim;

import com.mineza.gamma.authorization.core.scim.model.CreateScimConnectionCommand;
import com.mineza.gamma.authorization.core.scim.model.ScimAttributeMapping;
import com.mineza.gamma.authorization.core.scim.model.ScimConnection;
import com.mineza.gamma.authorization.core.scim.model.ScimPaginationCapabilities;
import com.mineza.gamma.authorization.core.scim.model.ScimProviderCapabilities;
import com.mineza.gamma.authorization.core.scim.model.ScimProviderConfig;
import com.mineza.gamma.authorization.core.scim.model.ScimProviderDiscovery;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncRun;
import com.mineza.gamma.authorization.core.scim.model.UpdateScimConnectionCommand;
import com.mineza.gamma.authorization.core.scim.service_provider.ScimDiscoveryResult;
import com.mineza.gamma.authorization.core.scim.service_provider.ScimProbeResult;
import com.mineza.gamma.authorization.core.scim.use_case.DiscoverScimProviderUseCase;
import com.mineza.gamma.authorization.core.scim.use_case.TestScimConnectionUseCase;
import com.mineza.gamma.authorization.rest.dto.CreateScimConnectionRequest;
import com.mineza.gamma.authorization.rest.dto.ScimAttributeMappingSettings;
import com.mineza.gamma.authorization.rest.dto.ScimConnectionResponse;
import com.mineza.gamma.authorization.rest.dto.ScimConnectionTestResponse;
import com.mineza.gamma.authorization.rest.dto.ScimDiscoveryResponse;
import com.mineza.gamma.authorization.rest.dto.ScimSyncRunResponse;
import com.mineza.gamma.authorization.rest.dto.ScimSyncRunSummaryResponse;
import com.mineza.gamma.authorization.rest.dto.UpdateScimConnectionRequest;

import java.time.Instant;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

public final class ScimConnectionDtoMapper {

    private ScimConnectionDtoMapper() {
    }

    /**
     * Builds the full run view. Every counter is copied, and the skipped entries, changed entries
     * and phases are rebuilt as nested response records. The warnings list itself is carried
     * rather than a count, and the deadline and cancel flag are included, none of which the
     * summary below has.
     */
    public static ScimSyncRunResponse toRunDto(ScimSyncRun run) {
        return new ScimSyncRunResponse(
                run.id(), run.connectionId(), run.source(), run.scope(), run.status(),
                run.triggeredBy(), run.startedAt(), run.finishedAt(), run.deadline(), run.error(),
                run.total(), run.processed(), run.fetched(),
                run.created(), run.updated(), run.unchanged(),
                run.skipped(), run.deactivated(), run.fellBackToId(), run.skippedTotal(),
                run.skippedEntries().stream()
                        .map(e -> new ScimSyncRunResponse.SkippedUser(e.scimId(), e.entityId(), e.reason(), e.ownerSource()))
                        .toList(),
                run.warnings(),
                run.cancelRequested(),
                run.mode(),
                run.since(),
                run.changedTotal(),
                run.changedEntries().stream()
                        .map(e -> new ScimSyncRunResponse.ChangedEntity(e.entityId(), e.kind(), e.displayName(), e.reason()))
                        .toList(), run.kind(), run.deleted(),
                run.phases().stream()
                        .map(p -> new ScimSyncRunResponse.SyncPhase(p.kind(), p.total(), p.processed()))
                        .toList());
    }

    /**
     * Lighter view of a run for listings. It drops the deadline, the cancel flag, changedTotal,
     * the skipped and changed entry lists, and the phases. Warnings are reduced to their count, so
     * three warnings become 3.
     */
    public static ScimSyncRunSummaryResponse toRunSummaryDto(ScimSyncRun run) {
        return new ScimSyncRunSummaryResponse(
                run.id(), run.connectionId(), run.source(), run.scope(), run.status(),
                run.triggeredBy(), run.startedAt(), run.finishedAt(), run.error(),
                run.total(), run.processed(), run.fetched(),
                run.created(), run.updated(), run.unchanged(),
                run.skipped(), run.deactivated(), run.fellBackToId(), run.skippedTotal(),
                run.warnings().size(), run.mode(), run.since(), run.kind(), run.deleted());
    }

    /**
     * nextRunAt comes from the caller, not from the connection, and may be null. Only
     * authPrincipal and authValuePrefix of the auth settings are copied; no token is placed in the
     * response. The discovery may be absent because its helper handles null. The attribute mapping
     * is handed to toMappingDto without a null check, so the connection must carry one.
     */
    public static ScimConnectionResponse toDto(ScimConnection connection, @Nullable Instant nextRunAt) {
        return new ScimConnectionResponse(
                connection.id(), connection.name(), connection.slug(), connection.source(),
                connection.baseUrl(), connection.authType(),
                connection.authPrincipal(), connection.authValuePrefix(),
                connection.tokenEndpoint(), connection.tokenScope(),
                connection.identifierAttributePath(), connection.scope(), connection.cron(),
                connection.enabled(), connection.deactivateAbsent(),
                connection.syncLimit(), connection.environmentId(),
                connection.createdAt(), connection.updatedAt(), nextRunAt, connection.syncedUpTo(),
                connection.lastFullSyncAt(), connection.lastModifiedFrozen(), connection.paginationMode(),
                connection.effectivePaginationMethod(), toDiscoveryDto(connection.discovery()),
                toMappingDto(connection.attributeMapping()));
    }

    // --- Attribute mapping: transport DTO <-> domain model ---

    private static ScimAttributeMappingSettings toMappingDto(ScimAttributeMapping mapping) {
        // Both the users and groups kinds are dereferenced here, so neither may be null in this
        // direction, unlike the inbound toKind which accepts a null kind.
        return new ScimAttributeMappingSettings(
                toKindDto(mapping.users()), toKindDto(mapping.groups()));
    }

    private static ScimAttributeMappingSettings.Kind toKindDto(ScimAttributeMapping.Kind kind) {
        // Excluded defaults are sorted so the response lists them in a stable order whatever the
        // set's iteration order; for example, {"title", "email"} becomes ["email", "title"]. Rules
        // keep their stored order.
        return new ScimAttributeMappingSettings.Kind(
                kind.excludedDefaults().stream().sorted().toList(),
                kind.rules().stream()
                        .map(r -> new ScimAttributeMappingSettings.Rule(r.attribute(), r.path()))
                        .toList());
    }

    /**
     * Lowers the transport mapping back to the domain model. {@code null} — the field
     * absent from the payload — stays {@code null}; a present-but-null per-kind object
     * reads as "no defaults disabled, no extras" ({@link ScimAttributeMapping.Kind#EMPTY}).
     * Null excluded defaults or rules stay {@code null}, and null rule entries are kept as {@code null}.
     */
    private static @Nullable ScimAttributeMapping toMapping(@Nullable ScimAttributeMappingSettings settings) {
        if (settings == null) {
            return null;
        }
        // Each kind is lowered on its own. A payload with users set and groups null yields a real
        // users kind and Kind.EMPTY for groups.
        return new ScimAttributeMapping(toKind(settings.users()), toKind(settings.groups()));
    }

    private static ScimAttributeMapping.Kind toKind(ScimAttributeMappingSettings.@Nullable Kind kind) {
        if (kind == null) {
            // Present-but-null per-kind object = "no defaults disabled, no extras".
            return ScimAttributeMapping.Kind.EMPTY;
        }
        // Excluded defaults are copied into a HashSet, so duplicates collapse; for example,
        // ["email", "email"] becomes a one-element set. Rules are collected with
        // Collectors.toList, which accepts the null entries the mapping step can produce.
        return new ScimAttributeMapping.Kind(
                kind.excludedDefaults() == null ? null : new java.util.HashSet<>(kind.excludedDefaults()),
                kind.rules() == null ? null : kind.rules().stream()
                        .map(r -> r == null
                                ? null
                                : new ScimAttributeMapping.Rule(r.attribute(), r.path()))
                        .collect(java.util.stream.Collectors.toList()));
    }

    /**
     * The persisted discovery snapshot on the connection read model, or {@code null} when
     * there is none. Without a {@code config}, {@code filterSupported} and {@code pagination}
     * are absent.
     */
    private static ScimConnectionResponse.@Nullable Discovery toDiscoveryDto(@Nullable ScimProviderDiscovery discovery) {
        if (discovery == null) {
            return null;
        }
        // config is read once, and each field derived from it is guarded separately. When config
        // is present, its pagination goes to toPaginationDto, which dereferences it, so a config
        // must carry pagination.
        ScimProviderConfig config = discovery.config();
        return new ScimConnectionResponse.Discovery(
                discovery.outcome(),
                discovery.discoveredAt(),
                discovery.attemptedAt(),
                discovery.detail(),
                config == null ? null : config.filterSupported(),
                config == null ? null : toPaginationDto(config.pagination()));
    }

    /**
     * The environment id comes from the caller rather than the request. The token is passed
     * through unchanged, unlike the update path, so a blank token reaches the create command as
     * given. A null attribute mapping stays null.
     */
    public static CreateScimConnectionCommand toCreateCommand(CreateScimConnectionRequest request, String environmentId) {
        return new CreateScimConnectionCommand(
                request.name(),
                request.slug(),
                request.baseUrl(),
                request.authType(),
                request.authPrincipal(),
                request.authValuePrefix(),
                request.tokenEndpoint(),
                request.tokenScope(),
                request.token(),
                request.identifierAttributePath(),
                request.scope(),
                request.cron(),
                request.enabled(),
                request.deactivateAbsent(),
                request.syncLimit(),
                request.paginationMode(),
                environmentId,
                toMapping(request.attributeMapping()));
    }

    /**
     * The argument order differs from create: the id comes first and baseUrl precedes slug. The
     * token goes through blankToAbsent, so a null or whitespace token reaches the command as
     * Optional.empty() rather than as a blank string.
     */
    public static UpdateScimConnectionCommand toUpdateCommand(UpdateScimConnectionRequest request, String id, String environmentId) {
        return new UpdateScimConnectionCommand(
                id,
                request.name(),
                request.baseUrl(),
                request.slug(),
                request.authType(),
                request.authPrincipal(),
                request.authValuePrefix(),
                request.tokenEndpoint(),
                request.tokenScope(),
                blankToAbsent(request.token()),
                request.identifierAttributePath(),
                request.scope(),
                request.cron(),
                request.enabled(),
                request.deactivateAbsent(),
                request.syncLimit(),
                request.paginationMode(),
                environmentId,
                toMapping(request.attributeMapping()));
    }

    /**
     * Combines the probe fields from the result with the limit fields from the use case output.
     * The discovery part is mapped only when the output has one; otherwise it is null.
     */
    public static ScimConnectionTestResponse toTestDto(TestScimConnectionUseCase.Output output) {
        ScimProbeResult r = output.result();
        return new ScimConnectionTestResponse(
                r.reachable(), r.authorized(), r.totalResults(),
                output.overLimit(), output.appliedLimit(), r.detail(),
                output.discovery() == null ? null : toDiscoveryDto(output.discovery()));
    }

    /**
     * Unwraps the use case output and hands its result to the ScimDiscoveryResult overload below.
     */
    public static ScimDiscoveryResponse toDiscoveryDto(DiscoverScimProviderUseCase.Output output) {
        return toDiscoveryDto(output.result());
    }

    /**
     * Maps the domain discovery result onto the wire. Without a {@code config}, the
     * authentication schemes, {@code filterSupported}, {@code filterMaxResults} and
     * {@code pagination} stay {@code null}.
     */
    public static ScimDiscoveryResponse toDiscoveryDto(ScimDiscoveryResult result) {
        // capabilities is checked separately from config, so a result can carry capabilities
        // without a config, or a config without capabilities. Authentication schemes keep their
        // order.
        ScimProviderConfig config = result.config();
        return new ScimDiscoveryResponse(
                result.outcome(),
                result.discovered(),
                result.fallback(),
                result.detail(),
                config == null ? null : config.authenticationSchemes().stream()
                        .map(s -> new ScimDiscoveryResponse.AuthenticationScheme(s.type(), s.name(), s.primary()))
                        .toList(),
                config == null ? null : config.filterSupported(),
                config == null ? null : config.filterMaxResults(),
                config == null ? null : toPaginationDto(config.pagination()),
                result.capabilities() == null ? null : toCapabilitiesDto(result.capabilities()));
    }

    /**
     * bulk and filter are dereferenced directly, so capabilities must always carry both. Each one
     * is flattened into its own nested response record.
     */
    private static ScimDiscoveryResponse.Capabilities toCapabilitiesDto(ScimProviderCapabilities capabilities) {
        ScimProviderCapabilities.Bulk bulk = capabilities.bulk();
        ScimProviderCapabilities.Filter filter = capabilities.filter();
        return new ScimDiscoveryResponse.Capabilities(
                capabilities.patch(),
                new ScimDiscoveryResponse.Bulk(bulk.supported(), bulk.maxOperations(), bulk.maxPayloadSize()),
                new ScimDiscoveryResponse.Filter(filter.supported(), filter.maxResults()),
                capabilities.changePassword(),
                capabilities.sort(),
                capabilities.etag());
    }

    /**
     * Straight field copy. pagination must be non-null because every accessor is called on it.
     */
    private static ScimDiscoveryResponse.Pagination toPaginationDto(ScimPaginationCapabilities pagination) {
        return new ScimDiscoveryResponse.Pagination(
                pagination.cursor(),
                pagination.index(),
                pagination.defaultMethod(),
                pagination.defaultPageSize(),
                pagination.maxPageSize(),
                pagination.cursorTimeoutSeconds());
    }

    /**
     * Treats null, empty and whitespace-only tokens alike: "  " gives Optional.empty() and "abc"
     * gives Optional.of("abc"). The value is not trimmed, so " abc " is kept with its spaces.
     */
    public static Optional<String> blankToAbsent(String token) {
        return token == null || token.isBlank() ? Optional.empty() : Optional.of(token);
    }
}
