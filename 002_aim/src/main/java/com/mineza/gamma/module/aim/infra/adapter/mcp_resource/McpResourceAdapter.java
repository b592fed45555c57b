package com.mineza.gamma.module.aim.infra.adapter.mcp_resource;

import com.mineza.gamma.module.aim.catalog.def.McpResourceDefinition;
import com.mineza.gamma.module.aim.catalog.model.McpResource;

import java.util.UUID;

/**
 * Maps <strong>McpResource</strong> between the core model
 * and the catalog model (catalog/model).
 * <p>
 * Two distinct types with the same concept: core uses plain {@code String} ids,
 * the catalog one uses {@code UUID}. This adapter handles the UUID ↔ String conversion.
 * <p>
 * Singleton: {@link #INSTANCE}.
 */
public final class McpResourceAdapter {


    public static final McpResourceAdapter INSTANCE = new McpResourceAdapter();

    private McpResourceAdapter() {
    }


    /**
     * Converts a core model to a catalog model.
     */
    public McpResource toCatalog(com.mineza.gamma.module.aim.core.mcp_resource.model.McpResource resource) {
        // The id must be a UUID string. UUID.fromString throws on anything else, and only sourceId
        // and parentId are null-guarded.
        return new McpResource(
                UUID.fromString(resource.id()),
                resource.slug(),
                resource.sourceId() != null ? UUID.fromString(resource.sourceId()) : null,
                resource.sourceKind(),
                resource.parentId() != null ? UUID.fromString(resource.parentId()) : null,
                resource.environmentId(),
                resource.organizationId(),
                resource.creationDate(),
                resource.updateDate(),
                resource.metadata(),
                toCatalogDefinition(resource.definition())
        );
    }


    /**
     * Converts a catalog model to a core model.
     */
    public com.mineza.gamma.module.aim.core.mcp_resource.model.McpResource toCoreModel(McpResource item) {
        // item.id() is dereferenced directly, so a catalog resource must carry an id. Optional ids
        // map null to null.
        return com.mineza.gamma.module.aim.core.mcp_resource.model.McpResource.builder()
                .id(item.id().toString())
                .slug(item.slug())
                .sourceId(item.sourceId() != null ? item.sourceId().toString() : null)
                .sourceKind(item.sourceKind())
                .parentId(item.parentId() != null ? item.parentId().toString() : null)
                .environmentId(item.environmentId())
                .organizationId(item.organizationId())
                .creationDate(item.creationDate())
                .updateDate(item.updateDate())
                .metadata(item.metadata())
                .definition(toCoreDefinition(item.definition()))
                .build();
    }


    /**
     * Public and static so discovery can map bare definitions through a method reference. A null
     * definition maps to null. The four fields are copied positionally, so their order must match
     * the record.
     */
    public static McpResourceDefinition toCatalogDefinition(
            com.mineza.gamma.module.aim.core.mcp_resource.model.McpResourceDefinition def) {
        if (def == null) return null;
        return new McpResourceDefinition(def.uri(), def.name(), def.description(), def.mimeType());
    }


    /**
     * Mirror of toCatalogDefinition, with the same null handling and field order.
     */
    public static com.mineza.gamma.module.aim.core.mcp_resource.model.McpResourceDefinition toCoreDefinition(
            McpResourceDefinition def) {
        if (def == null) return null;
        return new com.mineza.gamma.module.aim.core.mcp_resource.model.McpResourceDefinition(
                def.uri(), def.name(), def.description(), def.mimeType());
    }

}
