/*
 * Validates an upsert command, discovers the server definition from its endpoint when the
 * validation service asks for it, keeps the server's own gateway source in step with the endpoint,
 * then saves the server. Any severe validation, discovery or save-conflict issue ends the run with
 * a null server and the collected issues. The source is resolved before the no-change check, so it
 * is written or reused even when the server itself is returned unchanged. After a write, the
 * import service syncs discovered content and the protocol-version service sees the previous and
 * saved states.
 */
package com.mineza.gamma.module.aim.core.mcp_server.use_case;

import com.mineza.gamma.module.aim.core.mcp_server.domain_service.McpServerImportDomainService;
import com.mineza.gamma.module.aim.core.mcp_server.domain_service.McpServerProtocolVersionsChangeDomainService;
import com.mineza.gamma.module.aim.core.mcp_server.domain_service.McpServerUpsertValidationDomainService;
import com.mineza.gamma.module.aim.core.mcp_server.exception.InvalidMcpServerException;
import com.mineza.gamma.module.aim.core.mcp_server.exception.McpServerAlreadyExistsException;
import com.mineza.gamma.module.aim.core.mcp_server.model.DiscoveredServer;
import com.mineza.gamma.module.aim.core.mcp_server.model.McpServer;
import com.mineza.gamma.module.aim.core.mcp_server.model.McpServerExtensions;
import com.mineza.gamma.module.aim.core.mcp_server.model.UpsertMcpServerCommand;
import com.mineza.gamma.module.aim.core.mcp_server.port.repository.McpServerRepository;
import com.mineza.gamma.module.aim.core.mcp_server.port.service_provider.McpServerDiscovery;
import com.mineza.gamma.module.aim.core.shared.model.ValidationIssue;
import com.mineza.gamma.module.aim.core.source.model.McpGatewaySourceDef;
import com.mineza.gamma.module.aim.core.source.model.Source;
import com.mineza.gamma.module.aim.core.source.port.repository.SourceRepository;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Creates or updates an MCP server by id:
 * <ul>
 *   <li><b>create</b>: {@code command.id} is new in this environment;</li>
 *   <li><b>update</b>: {@code command.id} exists in this environment.</li>
 * </ul>
 * The command is validated and, when required, the definition is discovered from the configured endpoint.
 */
@UseCase
@RequiredArgsConstructor
public class UpsertMcpServerUseCase {

    private final McpServerRepository mcpServerRepository;
    private final SourceRepository sourceRepository;
    private final McpServerUpsertValidationDomainService validation;
    private final McpServerDiscovery mcpServerDiscovery;
    private final McpServerImportDomainService mcpServerImportDomainService;
    private final McpServerProtocolVersionsChangeDomainService protocolVersionsChange;

    public Output execute(Input input) {
        UpsertMcpServerCommand command = input.command();
        String environmentId = input.environmentId();

        // Wrapped in a new ArrayList because the discovery and save steps append further issues to
        // it.
        List<ValidationIssue> issues = new ArrayList<>(validation.validate(environmentId, command));
        if (issues.stream().anyMatch(ValidationIssue::isSevere)) {
            return new Output(null, issues);
        }

        // One instant is shared by the source, the server dates and the sync, so all of them carry
        // the same millisecond-precision timestamp.
        Instant now = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        Optional<McpServer> existing = mcpServerRepository.findById(environmentId, command.id());
        String slug = McpServerUpsertValidationDomainService.slugOf(command.entityId());
        // The command's extensions are passed the stored server's extensions, or null on a create,
        // through keepingChoicesOf.
        McpServerExtensions extensions = validation.toExtensions(command)
                .keepingChoicesOf(existing.map(McpServer::extensions).orElse(null));

        // Discovery runs only when the validation service says it is required.
        boolean mustSync = validation.requiresDiscovery(environmentId, command, extensions);

        // Stays null when no discovery runs; it is only read further down under mustSync.
        DiscoveredServer discovered = null;
        if (mustSync) {
            try {
                discovered = mcpServerDiscovery.discover(extensions);
            } catch (InvalidMcpServerException e) {
                // A failed discovery returns before the source or server is touched, so nothing is
                // written.
                issues.add(McpServerUpsertValidationDomainService.discoveryFailed(e));
                return new Output(null, issues);
            }
        }

        // The server's own source
        Source source = resolveOwnSource(command, input.organizationId(), environmentId, now);

        // Nothing declared changed and no discovery needed: return what is stored.
        boolean declarationChanged =
            existing.map(previous -> !Objects.equals(description(previous), command.description())).orElse(true) ||
            existing
                .map(previous -> !validation.sameConnection(previous.extensions(), extensions))
                .orElse(true);

        // Both parts of declarationChanged default to true when nothing is stored, so reaching the
        // return means existing is present and get() has a value.
        if (!declarationChanged && !mustSync) {
            return new Output(existing.get(), issues);
        }

        McpServer saved;
        try {
            // Creation date and metadata carry over from the stored server, parentId is always
            // cleared, and the definition comes from discovery when syncing, otherwise from the
            // stored server.
            saved = mcpServerRepository.save(
                McpServer
                    .builder()
                    .id(command.id())
                    .slug(slug)
                    .sourceId(source.id())
                    .sourceKind(source.sourceKind())
                    .parentId(null)
                    .environmentId(environmentId)
                    .organizationId(input.organizationId())
                    .creationDate(existing.map(McpServer::creationDate).orElse(now))
                    .updateDate(now)
                    .metadata(existing.map(McpServer::metadata).orElse(null))
                    .definition(mustSync ? discovered.definition() : existing.get().definition())
                    .extensions(extensions)
                    .build()
            );
        } catch (McpServerAlreadyExistsException e) {
            // A conflict on save is turned into a severe issue instead of propagating, and the
            // caller gets a null server.
            issues.add(ValidationIssue.severe(e.getMessage()));
            return new Output(null, issues);
        }
        if (mustSync) {
            // The synced result replaces the saved server, and it is what the protocol-version
            // step and the caller see.
            saved = mcpServerImportDomainService.syncServer(saved, discovered, now).server();
        }

        // Receives null as the previous server on a create; the user id may also be null.
        protocolVersionsChange.afterWrite(
            existing.orElse(null),
            saved,
            new ExecutionContext(input.organizationId(), environmentId),
            input.userId()
        );
        return new Output(saved, issues);
    }

    // Deterministic id derived from the server id.
    public static String ownSourceId(String serverId) {
        // Name-based UUID of "mcp-server:<id>:source", so the same server id always yields the
        // same source id and resolveOwnSource can find the source again without storing a link.
        return UUID
            .nameUUIDFromBytes(("mcp-server:" + serverId + ":source").getBytes(StandardCharsets.UTF_8))
            .toString();
    }

    private Source resolveOwnSource(UpsertMcpServerCommand command, String organizationId, String environmentId, Instant now) {
        String id = ownSourceId(command.id());
        var definition = new McpGatewaySourceDef(command.endpoint());
        Optional<Source> current = sourceRepository.findById(environmentId, id);
        // The stored source is reused only when its definition equals one built from the command's
        // endpoint; any other case saves a fresh copy.
        if (current.isPresent() && definition.equals(current.get().definition())) {
            return current.get();
        }
        // Saved with kind "mcp.server", keeping the stored creation date when one exists and
        // stamping now as the update date.
        return sourceRepository.save(
            new Source(
                id,
                "mcp.server",
                environmentId,
                organizationId,
                current.map(Source::creationDate).orElse(now),
                now,
                definition
            )
        );
    }

    /**
     * Servers without extensions count as having a null description, so a null command description
     * matches them through Objects.equals.
     */
    private static @Nullable String description(McpServer server) {
        return server.extensions() != null ? server.extensions().description() : null;
    }

    public record Input(UpsertMcpServerCommand command, String organizationId, String environmentId, @Nullable String userId) {}

    /**
     * The server is null whenever a severe issue stopped the run; hasSevere rechecks the final
     * issue list.
     */
    public record Output(@Nullable McpServer server, List<ValidationIssue> issues) {
        public boolean hasSevere() {
            return issues.stream().anyMatch(ValidationIssue::isSevere);
        }
    }
}
