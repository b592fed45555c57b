package com.mineza.gamma.module.aim.core.mcp_server.domain_service;

import com.mineza.gamma.module.aim.core.mcp_server.exception.InvalidMcpServerException;
import com.mineza.gamma.module.aim.core.mcp_server.model.McpServerExtensions;
import com.mineza.gamma.module.aim.core.mcp_server.model.UpsertMcpServerCommand;
import com.mineza.gamma.module.aim.core.mcp_server.port.repository.McpServerRepository;
import com.mineza.gamma.module.aim.core.shared.CatalogEntityId;
import com.mineza.gamma.module.aim.core.shared.model.ValidationIssue;

import io.gravitee.apim.core.DomainService;
import io.gravitee.gamma.definition.entityid.EntityId;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Declarative-side rules:
 *
 * <ul>
 * <li>{@code entityId} must be a well-formed entity id with the {@code mcp-server} type, and the id
 *     may not change on re-declaration;
 * <li>the slug it carries must be unique in the environment across other MCP servers;
 * <li>{@code connection.endpoint} must be an http or https URL;
 * <li>{@code connection.transport} must be {@code http};
 * <li>a {@code HEADER} auth must carry a non-empty {@code name} and {@code value};
 * <li>an {@code OAUTH2} auth must carry a {@code clientId}, a {@code clientSecret} and a
 *     {@code tokenUrl}.
 * </ul>
 */
@DomainService
@AllArgsConstructor
public class McpServerUpsertValidationDomainService {

    /**
     * Declared entityIds must carry this type, so "mcp-server.<slug>" passes and an id of any
     * other type is rejected.
     */
    public static final String ENTITY_TYPE = "mcp-server";
    public static final String SUPPORTED_TRANSPORT = "http";

    /** Maximum length of an {@code entityId}. */
    private static final int ENTITY_ID_MAX_LENGTH = 255;

    private final McpServerRepository mcpServerRepository;

    /**
     * Collects every issue instead of stopping at the first, so the connection is checked even
     * when the entityId is rejected. An empty list means the command is valid.
     */
    public List<ValidationIssue> validate(String environmentId, UpsertMcpServerCommand command) {
        List<ValidationIssue> issues = new ArrayList<>();
        validateEntityId(environmentId, command, issues);
        validateConnection(command, issues);
        return issues;
    }

    /** The slug carried by a declarative {@code entityId} of this entity type. */
    public static String slugOf(String entityId) {
        return EntityId.parse(entityId).slug();
    }

    /** The issue raised when discovery fails while syncing a declared server. */
    public static ValidationIssue discoveryFailed(InvalidMcpServerException e) {
        return ValidationIssue.severe(
            "MCP server discovery failed: " + e.getMessage() + " — fix the connection or the upstream and apply again"
        );
    }

    /**
     * Whether the declarative sync has to probe the upstream for this server: when it would create
     * it, when the connection changes, or when the stored server is not synced yet.
     */
    public boolean requiresDiscovery(String environmentId, UpsertMcpServerCommand command, McpServerExtensions extensions) {
        // A server not stored yet is always discovered. A stored one is discovered again when its
        // connection differs or when it has never synced.
        return mcpServerRepository
            .findById(environmentId, command.id())
            // an unsynced server is discovered again
            .map(existing -> !sameConnection(existing.extensions(), extensions) || !existing.synced())
            .orElse(true);
    }

    /** Maps a sync command onto the extensions payload. */
    public McpServerExtensions toExtensions(UpsertMcpServerCommand command) {
        // The switch covers every Auth variant, so a new variant fails to compile here until it is
        // mapped. type is always null. protocolVersions and sharedConfiguration are left null by
        // the 11-argument constructor.
        return switch (command.auth()) {
            case UpsertMcpServerCommand.None none -> new McpServerExtensions(
                command.description(),
                command.transport(),
                command.endpoint(),
                null,
                "none",
                null,
                null,
                null,
                null,
                null,
                null
            );
            case UpsertMcpServerCommand.Header header -> new McpServerExtensions(
                command.description(),
                command.transport(),
                command.endpoint(),
                null,
                headerAuthType(header),
                header.name(),
                header.value(),
                null,
                null,
                null,
                null
            );
            case UpsertMcpServerCommand.OAuth2 oauth -> new McpServerExtensions(
                command.description(),
                command.transport(),
                command.endpoint(),
                null,
                "oauth2",
                null,
                null,
                oauth.clientId(),
                oauth.tokenUrl(),
                oauth.scope(),
                oauth.clientSecret()
            );
        };
    }

    /** Whether two payloads describe the same connection (the description is not part of it). */
    public boolean sameConnection(@Nullable McpServerExtensions first, McpServerExtensions second) {
        // A missing stored payload never matches, so requiresDiscovery treats it as a changed
        // connection.
        return first != null && withoutDescription(first).equals(withoutDescription(second));
    }

    /** The canonical auth type recovered from a manifest-declared header. */
    private static String headerAuthType(UpsertMcpServerCommand.Header header) {
        // The header name is matched in any case, but the prefixes are case-sensitive and need the
        // space. "Bearer abc" gives bearer, "bearer abc" gives api-key, and a null value gives
        // api-key.
        if ("authorization".equalsIgnoreCase(header.name()) && header.value() != null) {
            if (header.value().startsWith("Bearer ")) {
                return "bearer";
            }
            if (header.value().startsWith("Basic ")) {
                return "basic";
            }
        }
        return "api-key";
    }

    /**
     * Only description is cleared. The 12-argument constructor also leaves sharedConfiguration
     * null, so that map never counts in the comparison, while protocolVersions does.
     */
    private static McpServerExtensions withoutDescription(McpServerExtensions ext) {
        return new McpServerExtensions(
            null,
            ext.transport(),
            ext.endpoint(),
            ext.type(),
            ext.authType(),
            ext.authHeaderName(),
            ext.authHeaderValue(),
            ext.oauthClientId(),
            ext.oauthTokenUrl(),
            ext.oauthScope(),
            ext.oauthClientSecret(),
            ext.protocolVersions()
        );
    }

    private void validateEntityId(String environmentId, UpsertMcpServerCommand command, List<ValidationIssue> issues) {
        String entityId = command.entityId();
        // Order matters: the null check guards length(), and parse only sees ids that isValid
        // already accepted.
        boolean wellFormed =
            entityId != null &&
            entityId.length() <= ENTITY_ID_MAX_LENGTH &&
            EntityId.isValid(entityId) &&
            ENTITY_TYPE.equals(EntityId.parse(entityId).type());
        if (!wellFormed) {
            issues.add(
                ValidationIssue.severe(
                    "entityId [" +
                    entityId +
                    "] must be " +
                    ENTITY_TYPE +
                    ".<slug>: lowercase letters, digits, '_' or '-' segments separated by dots, " +
                    "at most " +
                    ENTITY_ID_MAX_LENGTH +
                    " characters"
                )
            );
            // The slug checks below need a parsable id, so they are skipped once the id is
            // rejected.
            return;
        }
        String slug = slugOf(entityId);
        // Re-declaring the same id with a different slug is rejected. Identity is fixed once
        // registered.
        mcpServerRepository
            .findById(environmentId, command.id())
            .filter(existing -> !slug.equals(existing.slug()))
            .ifPresent(existing ->
                issues.add(
                    ValidationIssue.severe(
                        "entityId [" +
                        entityId +
                        "] cannot be changed: this MCP server is registered as [" +
                        CatalogEntityId.qualify(ENTITY_TYPE, existing.slug()) +
                        "]. Delete it and declare it again to give it another identity."
                    )
                )
            );
        // The server's own record is excluded, so re-applying an unchanged manifest does not
        // collide with itself. Both slug issues can be reported together.
        mcpServerRepository
            .findBySlug(environmentId, slug)
            .filter(other -> !other.id().equals(command.id()))
            .ifPresent(other -> issues.add(ValidationIssue.severe("entityId [" + entityId + "] is already used by another MCP server")));
    }

    private static void validateConnection(UpsertMcpServerCommand command, List<ValidationIssue> issues) {
        if (!isHttpUrl(command.endpoint())) {
            issues.add(ValidationIssue.severe("connection.endpoint [" + command.endpoint() + "] must be an http or https URL"));
        }
        // Transport is compared without case, so "HTTP" is accepted.
        if (command.transport() == null || !SUPPORTED_TRANSPORT.equalsIgnoreCase(command.transport())) {
            issues.add(ValidationIssue.severe("connection.transport [" + command.transport() + "] is not supported; only http is"));
        }

        switch (command.auth()) {
            case UpsertMcpServerCommand.None none -> {}
            case UpsertMcpServerCommand.Header header -> {
                // Blank counts as missing, so a name of spaces is rejected.
                if (isBlank(header.name()) || isBlank(header.value())) {
                    issues.add(ValidationIssue.severe("connection.auth of type HEADER requires both name and value"));
                }
            }
            case UpsertMcpServerCommand.OAuth2 oauth -> {
                if (isBlank(oauth.clientId()) || isBlank(oauth.clientSecret()) || isBlank(oauth.tokenUrl())) {
                    issues.add(
                        ValidationIssue.severe("connection.auth of type OAUTH2 requires clientId, clientSecret and tokenUrl")
                    );
                }
            }
        }
    }

    private static boolean isHttpUrl(String value) {
        if (isBlank(value)) {
            return false;
        }
        try {
            String scheme = new URI(value).getScheme();
            return scheme != null && (scheme.toLowerCase(Locale.ROOT).equals("http") || scheme.toLowerCase(Locale.ROOT).equals("https"));
        } catch (URISyntaxException e) {
            return false;
        }
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
