/*
 * Stored shape of a SCIM connection: one record with nested records for provider discovery,
 * provider config, authentication schemes, pagination and per-kind attribute mappings, all built
 * and read by ScimConnectionDocumentMapper. The collection name is the management.mongodb.prefix
 * property value followed by authz_scim_connections.
 */
package com.mineza.gamma.authorization.infra.repository.scim;

import java.time.Instant;
import java.util.List;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Mongo document for an external SCIM 2.0 connection (provider to sync users from).
 * The token is stored encrypted in {@code encryptedToken}.
 */
@Document(collection = "#{@environment.getProperty('management.mongodb.prefix')}authz_scim_connections")
public record ScimConnectionMongo(
    @Id String id,
    String name,
    String slug,
    String baseUrl,
    String authType,
    String authPrincipal,
    String authValuePrefix,
    String tokenEndpoint,
    String tokenScope,
    String encryptedToken,
    String identifierAttributePath,
    String scope,
    String cron,
    boolean enabled,
    boolean deactivateAbsent,
    int syncLimit,
    String environmentId,
    Instant createdAt,
    Instant updatedAt,
    Instant syncedUpTo,
    Instant lastFullSyncAt,
    Boolean lastModifiedFrozen,
    ScimProviderDiscoveryMongo discovery,
    String paginationMode,
    AttributeMappingMongo attributeMapping
) {
    @Id
    public String id() {
        return id;
    }

    /**
     * outcome holds the discovery outcome's enum name as text.
     */
    public record ScimProviderDiscoveryMongo(
        ScimProviderConfigMongo config,
        Instant discoveredAt,
        Instant attemptedAt,
        String outcome,
        String detail
    ) {}

    public record ScimProviderConfigMongo(
        List<AuthenticationSchemeMongo> authenticationSchemes,
        boolean filterSupported,
        long filterMaxResults,
        PaginationMongo pagination
    ) {}

    public record AuthenticationSchemeMongo(String type, String name, boolean primary) {}

    /**
     * The Integer fields are boxed, so an absent page size or cursor timeout stays null rather
     * than becoming zero.
     */
    public record PaginationMongo(
        String cursor,
        String index,
        String defaultMethod,
        Integer defaultPageSize,
        Integer maxPageSize,
        Integer cursorTimeoutSeconds
    ) {}

    /** Per-resource attribute mapping for users and groups. */
    public record AttributeMappingMongo(AttributeKindMongo users, AttributeKindMongo groups) {}

    /**
     * The mapper writes excludedDefaults sorted; either list may be null, and the mapper then
     * reads it as empty.
     */
    public record AttributeKindMongo(List<String> excludedDefaults, List<AttributeRuleMongo> rules) {}

    public record AttributeRuleMongo(String attribute, String path) {}
}
