/*
 * Translates between MCP proxy domain objects and the Mongo document stored for them. A plain
 * proxy document is built from CreateMcpProxyCommand and a studio document from
 * CreateMcpStudioCommand. A copy is built from an existing document, and a stored document is read
 * back into McpProxyGammaRecord. Protocol version sets are stored as sorted string lists plus a
 * single highest value, and McpStudioProtocolVersions rebuilds them when reading. Backends and the
 * AM provision snapshot are converted both ways by the helpers below. The class is stateless and
 * every method is static.
 */
package com.mineza.gamma.module.aim.infra.repository.mcp.document;

import com.mineza.common.mcp.spec.McpProtocolVersion;
import com.mineza.gamma.module.aim.core.mcp.model.CreateMcpProxyCommand;
import com.mineza.gamma.module.aim.core.mcp.model.CreateMcpStudioCommand;
import com.mineza.gamma.module.aim.core.mcp.model.McpAmProvisionSnapshot;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyGammaRecord;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyMode;
import com.mineza.gamma.module.aim.core.mcp.model.McpStudioBackend;
import com.mineza.gamma.module.aim.core.mcp.port.repository.GammaMcpProxyRepository;
import com.mineza.gamma.module.aim.infra.repository.mcp.McpStudioProtocolVersions;
import com.mineza.gamma.module.aim.infra.service_provider.mcp.McpUpstreamAuthConnectorMapper;

import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

public final class McpProxyDocumentMapper {

    private McpProxyDocumentMapper () {}

    /**
     * Builds a non-studio document: mode comes from the command, and protocolVersion is the
     * highest endpoint version. Entrypoint versions go into supportedProtocolVersions, and
     * specification and backends stay null.
     */
    public static McpProxyMongo toDocument(
            String id,
            CreateMcpProxyCommand command,
            String environmentId,
            String organizationId,
            String userId,
            Instant now,
            @Nullable McpAmProvisionSnapshot amProvision) {
        // Arguments are positional and must follow McpProxyMongo's component order; createdAt and
        // updatedAt both start at now.
        return new McpProxyMongo(
                id,
                command.entityId(),
                command.name(),
                command.description(),
                command.contextPath(),
                command.mode().name(),
                command.serverUrl(),
                McpStudioProtocolVersions.highest(command.endpointProtocolVersions()).value(),
                McpStudioProtocolVersions.toSortedValues(command.entrypointProtocolVersions()),
                McpStudioProtocolVersions.toSortedValues(command.endpointProtocolVersions()),
                command.upstreamAuth(),
                environmentId,
                organizationId,
                userId,
                now,
                now,
                null,
                null,
                toMongoAmProvision(amProvision));
    }

    /**
     * Builds a studio document with mode forced to STUDIO. The top-level serverUrl,
     * endpointProtocolVersions and upstreamAuth are null because each backend carries its own. The
     * one supported version set feeds both the highest value and the stored list.
     */
    public static McpProxyMongo toStudioDocument(
            String id,
            CreateMcpStudioCommand command,
            @Nullable String enrichedSpecJson,
            String environmentId,
            String organizationId,
            String userId,
            Instant now,
            @Nullable McpAmProvisionSnapshot amProvision) {
        // Backends are converted up front so the document gets string catalog ids and connector
        // maps instead of domain types.
        List<McpProxyMongo.StudioBackend> backends = toStudioBackends(command.backends());
        Set<McpProtocolVersion> supportedVersions = command.supportedProtocolVersions();
        return new McpProxyMongo(
                id,
                command.entityId(),
                command.name(),
                command.description(),
                command.contextPath(),
                McpProxyMode.STUDIO.name(),
                null,
                McpStudioProtocolVersions.highest(supportedVersions).value(),
                McpStudioProtocolVersions.toSortedValues(supportedVersions),
                null,
                null,
                environmentId,
                organizationId,
                userId,
                now,
                now,
                enrichedSpecJson,
                backends,
                toMongoAmProvision(amProvision));
    }

    /**
     * Copies name, description, mode, versions, auth, specification and backends from the source
     * and keeps its environmentId. It replaces id, entity id, context path, organization, owner
     * and both timestamps, and passes null for amProvision so the copy carries no provision
     * snapshot. Lists and maps are passed by reference from the source record.
     */
    public static McpProxyMongo toDuplicateDocument(
            McpProxyMongo source,
            String newApiId,
            String newEntityId,
            String newContextPath,
            String organizationId,
            String primaryOwnerUserId,
            Instant now) {
        return new McpProxyMongo(
                newApiId,
                newEntityId,
                source.name(),
                source.description(),
                newContextPath,
                source.mode(),
                source.serverUrl(),
                source.protocolVersion(),
                source.supportedProtocolVersions(),
                source.endpointProtocolVersions(),
                source.upstreamAuth(),
                source.environmentId(),
                organizationId,
                primaryOwnerUserId,
                now,
                now,
                source.specification(),
                source.backends(),
                null);
    }

    /**
     * Turns each domain backend into its stored form: the catalog UUID becomes its string form,
     * and the protocol version becomes its value. Upstream auth becomes a connector map, while a
     * null protocol version or auth stays null; a null catalogSourceId would throw on toString.
     */
    public static List<McpProxyMongo.StudioBackend> toStudioBackends(List<? extends McpStudioBackend> backends) {
        return backends.stream()
                .map(b -> new McpProxyMongo.StudioBackend(
                        b.name(),
                        b.catalogSourceId().toString(),
                        b.serverUrl(),
                        b.protocolVersion() != null
                                ? b.protocolVersion().value() : null,
                        b.upstreamAuth() != null
                                ? McpUpstreamAuthConnectorMapper.toConnectorMap(b.upstreamAuth()) : null,
                        b.declaredRef()))
                .toList();
    }

    /**
     * Null or empty input gives an empty immutable list. Only name, catalog id, declared ref and
     * auth are carried back, and serverUrl and protocolVersion are dropped. A catalogSourceId that
     * is not a valid UUID makes UUID.fromString throw.
     */
    public static List<GammaMcpProxyRepository.StoredStudioBackend> toStoredStudioBackends(
            @Nullable List<McpProxyMongo.StudioBackend> backends) {
        if (backends == null || backends.isEmpty()) {
            return List.of();
        }
        return backends.stream()
                .map(backend -> new GammaMcpProxyRepository.StoredStudioBackend(
                        backend.name(),
                        UUID.fromString(backend.catalogSourceId()),
                        backend.declaredRef(),
                        backend.upstreamAuth() == null
                                ? null : McpUpstreamAuthConnectorMapper.fromConnectorMap(backend.upstreamAuth())))
                .toList();
    }

    /**
     * Mode is resolved first because endpointFromStorage needs it to rebuild endpoint versions.
     * The stored protocolVersion also serves as the fallback input for both version sets.
     * updatedAt and backends are not part of the record.
     */
    public static McpProxyGammaRecord toGammaRecord(McpProxyMongo doc) {
        McpProxyMode mode = toMode(doc.mode());
        return new McpProxyGammaRecord(
                doc.id(),
                doc.entityId(),
                doc.name(),
                doc.description(),
                doc.contextPath(),
                mode,
                doc.serverUrl(),
                toProtocolVersion(doc.protocolVersion()),
                McpStudioProtocolVersions.entrypointFromStorage(doc.supportedProtocolVersions(), doc.protocolVersion()),
                McpStudioProtocolVersions.endpointFromStorage(
                        mode, doc.endpointProtocolVersions(), doc.protocolVersion()),
                doc.upstreamAuth(),
                doc.environmentId(),
                doc.organizationId(),
                doc.createdByUserId(),
                doc.createdAt(),
                doc.specification(),
                toDomainAmProvision(doc.amProvision()));
    }

    /**
     * An empty toolScopes list is written as null, so a snapshot that had no tool scopes reads
     * back with null rather than an empty list.
     */
    private static McpProxyMongo.AmProvisionSnapshot toMongoAmProvision(@Nullable McpAmProvisionSnapshot snapshot) {
        if (snapshot == null) {
            return null;
        }
        return new McpProxyMongo.AmProvisionSnapshot(
                snapshot.resourceId(),
                snapshot.domainId(),
                snapshot.createdScopeIds(),
                snapshot.toolScopes().isEmpty() ? null : snapshot.toolScopes());
    }

    /**
     * Reverse of toMongoAmProvision; toolScopes is passed through unchanged and may be null.
     */
    private static @Nullable McpAmProvisionSnapshot toDomainAmProvision(McpProxyMongo.@Nullable AmProvisionSnapshot snapshot) {
        if (snapshot == null) {
            return null;
        }
        return new McpAmProvisionSnapshot(
                snapshot.resourceId(),
                snapshot.domainId(),
                snapshot.createdScopeIds(),
                snapshot.toolScopes());
    }

    /**
     * A missing or blank mode reads as PROXY, so documents stored without a mode are treated as
     * plain proxies. Any other text must match an enum constant exactly, or valueOf throws
     * IllegalArgumentException.
     */
    private static McpProxyMode toMode(@Nullable String mode) {
        if (mode == null || mode.isBlank()) {
            return McpProxyMode.PROXY;
        }
        return McpProxyMode.valueOf(mode);
    }

    /**
     * Null or blank text maps to no version instead of reaching McpProtocolVersion.of.
     */
    private static @Nullable McpProtocolVersion toProtocolVersion(@Nullable String protocolVersion) {
        if (protocolVersion == null || protocolVersion.isBlank()) {
            return null;
        }
        return McpProtocolVersion.of(protocolVersion);
    }
}
