package com.mineza.gamma.authorization.infra.repository.scim;

import com.mineza.gamma.authorization.core.scim.model.ScimAttributeMapping;
import com.mineza.gamma.authorization.core.scim.model.ScimAuthType;
import com.mineza.gamma.authorization.core.scim.model.ScimConnection;
import com.mineza.gamma.authorization.core.scim.model.ScimDiscoveryOutcome;
import com.mineza.gamma.authorization.core.scim.model.ScimPaginationCapabilities;
import com.mineza.gamma.authorization.core.scim.model.ScimPaginationMethod;
import com.mineza.gamma.authorization.core.scim.model.ScimPaginationMode;
import com.mineza.gamma.authorization.core.scim.model.ScimProviderConfig;
import com.mineza.gamma.authorization.core.scim.model.ScimProviderDiscovery;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncScope;

import java.util.List;
import java.util.Set;

/** Boundary mapping between the pure-domain {@link ScimConnection} and {@link ScimConnectionMongo}; enums flow through by name. */
public final class ScimConnectionDocumentMapper {

    private ScimConnectionDocumentMapper() {}

    /**
     * The record is built positionally, so this argument order must match the ScimConnectionMongo
     * components exactly; a swapped pair of same-typed strings, such as tokenEndpoint and
     * tokenScope, would compile and silently store the wrong values.
     */
    public static ScimConnectionMongo toDocument(ScimConnection c) {
        return new ScimConnectionMongo(
            c.id(),
            c.name(),
            c.slug(),
            c.baseUrl(),
            c.authType().name(),
            c.authPrincipal(),
            c.authValuePrefix(),
            c.tokenEndpoint(),
            c.tokenScope(),
            c.encryptedToken(),
            c.identifierAttributePath(),
            c.scope().name(),
            c.cron(),
            c.enabled(),
            c.deactivateAbsent(),
            c.syncLimit(),
            c.environmentId(),
            c.createdAt(),
            c.updatedAt(),
            c.syncedUpTo(),
            c.lastFullSyncAt(),
            c.lastModifiedFrozen(),
            toDiscoveryDocument(c.discovery()),
            c.paginationMode().name(),
            toMappingDocument(c.attributeMapping())
        );
    }

    /**
     * Users and groups go through the same helper, so both kinds share one stored shape.
     */
    private static ScimConnectionMongo.AttributeMappingMongo toMappingDocument(ScimAttributeMapping mapping) {
        return new ScimConnectionMongo.AttributeMappingMongo(toKindDocument(mapping.users()), toKindDocument(mapping.groups()));
    }

    // Excluded attributes are emitted sorted so the stored document is deterministic.
    private static ScimConnectionMongo.AttributeKindMongo toKindDocument(ScimAttributeMapping.Kind kind) {
        // Example: excluded defaults {title, emails} are stored as [emails, title], while rules
        // keep their list order, which toKind reads back unchanged.
        return new ScimConnectionMongo.AttributeKindMongo(
            kind.excludedDefaults().stream().sorted().toList(),
            kind.rules().stream().map(r -> new ScimConnectionMongo.AttributeRuleMongo(r.attribute(), r.path())).toList()
        );
    }

    private static ScimAttributeMapping toMapping(ScimConnectionMongo.AttributeMappingMongo doc) {
        if (doc == null) {
            // Documents without a stored mapping read as the default mapping.
            return ScimAttributeMapping.DEFAULT;
        }
        return new ScimAttributeMapping(toKind(doc.users()), toKind(doc.groups()));
    }

    private static ScimAttributeMapping.Kind toKind(ScimConnectionMongo.AttributeKindMongo doc) {
        // A missing users or groups part reads as an empty kind, independently of the other part.
        if (doc == null) {
            return ScimAttributeMapping.Kind.EMPTY;
        }
        // Null lists read as empty. Set.copyOf drops duplicates and the sorted order written by
        // toKindDocument, so a stored [b, a, b] reads back as the set {a, b}.
        return new ScimAttributeMapping.Kind(
            doc.excludedDefaults() == null ? Set.of() : Set.copyOf(doc.excludedDefaults()),
            doc.rules() == null
                ? List.of()
                : doc.rules().stream().map(r -> new ScimAttributeMapping.Rule(r.attribute(), r.path())).toList()
        );
    }

    /**
     * A connection without discovery stores a null discovery field, which toDiscovery reads back
     * as null, so the absence survives the round trip.
     */
    public static ScimConnectionMongo.ScimProviderDiscoveryMongo toDiscoveryDocument(ScimProviderDiscovery discovery) {
        if (discovery == null) {
            return null;
        }
        return new ScimConnectionMongo.ScimProviderDiscoveryMongo(
            toConfigDocument(discovery.config()),
            discovery.discoveredAt(),
            discovery.attemptedAt(),
            discovery.outcome().name(),
            discovery.detail()
        );
    }

    /**
     * A null config stays null. The cursor and index support levels are written by name and so
     * must be non-null. A null defaultMethod is stored as null, and the boxed page sizes and
     * cursor timeout pass through as they are, null included.
     */
    private static ScimConnectionMongo.ScimProviderConfigMongo toConfigDocument(ScimProviderConfig config) {
        if (config == null) {
            return null;
        }
        ScimPaginationCapabilities pagination = config.pagination();
        return new ScimConnectionMongo.ScimProviderConfigMongo(
            config
                .authenticationSchemes()
                .stream()
                .map(s -> new ScimConnectionMongo.AuthenticationSchemeMongo(s.type(), s.name(), s.primary()))
                .toList(),
            config.filterSupported(),
            config.filterMaxResults(),
            new ScimConnectionMongo.PaginationMongo(
                pagination.cursor().name(),
                pagination.index().name(),
                pagination.defaultMethod() == null ? null : pagination.defaultMethod().name(),
                pagination.defaultPageSize(),
                pagination.maxPageSize(),
                pagination.cursorTimeoutSeconds()
            )
        );
    }

    public static ScimConnection toDomain(ScimConnectionMongo d) {
        return new ScimConnection(
            d.id(),
            d.name(),
            d.slug(),
            d.baseUrl(),
            ScimAuthType.parseOrBearer(d.authType()),
            d.authPrincipal(),
            d.authValuePrefix(),
            d.tokenEndpoint(),
            d.tokenScope(),
            d.encryptedToken(),
            d.identifierAttributePath(),
            ScimSyncScope.parseOrBoth(d.scope()),
            d.cron(),
            d.enabled(),
            d.deactivateAbsent(),
            d.syncLimit(),
            d.environmentId(),
            d.createdAt(),
            d.updatedAt(),
            d.syncedUpTo(),
            d.lastFullSyncAt(),
            Boolean.TRUE.equals(d.lastModifiedFrozen()),
            toDiscovery(d.discovery()),
            ScimPaginationMode.parseOrIndex(d.paginationMode()),
            toMapping(d.attributeMapping())
        );
    }

    /**
     * Null stays null, mirroring toDiscoveryDocument.
     */
    private static ScimProviderDiscovery toDiscovery(ScimConnectionMongo.ScimProviderDiscoveryMongo doc) {
        if (doc == null) {
            return null;
        }
        return new ScimProviderDiscovery(
            toConfig(doc.config()),
            doc.discoveredAt(),
            doc.attemptedAt(),
            ScimDiscoveryOutcome.parseOrFailed(doc.outcome()),
            doc.detail()
        );
    }

    private static ScimProviderConfig toConfig(ScimConnectionMongo.ScimProviderConfigMongo doc) {
        if (doc == null) {
            return null;
        }
        ScimConnectionMongo.PaginationMongo pagination = doc.pagination();
        // Missing parts get neutral values instead of failing the whole connection load: a null
        // scheme list reads as empty, and a null pagination block reads as
        // ScimPaginationCapabilities.UNKNOWN.
        return new ScimProviderConfig(
            doc.authenticationSchemes() == null
                ? List.of()
                : doc
                    .authenticationSchemes()
                    .stream()
                    .map(s -> new ScimProviderConfig.AuthenticationScheme(s.type(), s.name(), s.primary()))
                    .toList(),
            doc.filterSupported(),
            doc.filterMaxResults(),
            pagination == null
                ? ScimPaginationCapabilities.UNKNOWN
                : new ScimPaginationCapabilities(
                    ScimPaginationCapabilities.Support.parseOrUnknown(pagination.cursor()),
                    ScimPaginationCapabilities.Support.parseOrUnknown(pagination.index()),
                    ScimPaginationMethod.parseOrNull(pagination.defaultMethod()),
                    pagination.defaultPageSize(),
                    pagination.maxPageSize(),
                    pagination.cursorTimeoutSeconds()
                )
        );
    }
}
