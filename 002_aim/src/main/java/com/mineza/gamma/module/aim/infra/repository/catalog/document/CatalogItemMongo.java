package com.mineza.gamma.module.aim.infra.repository.catalog.document;

import java.time.Instant;
import java.util.Map;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Persistable document for the generic {@code CatalogItem} hierarchy, stored in the
 * {@code aim_catalog_items} collection.
 * <p>
 * The per-kind part of the model ({@code ModelDefinition}, {@code McpServerDefinition},
 * {@code SkillDefinition}, ...) is embedded as a single schema-less {@code definition} BSON
 * subdocument. {@code McpServer} and {@code McpTool} additionally carry an {@code extensions}
 * subdocument. Other kinds leave {@code extensions} {@code null}.
 *
 * @param id id of the catalog item
 * @param kind item discriminator: model/mcp-server/mcp-tool/mcp-prompt/mcp-resource/skill/knowledge/agent
 * @param slug slug of the item
 * @param queryKey query key of a model from an LLM provider source, {@code null} otherwise
 * @param sourceId id of the catalog source that produced this item
 * @param sourceKind kind of that source
 * @param parentId id of the parent item, if any
 * @param environmentId environment id
 * @param organizationId organization id
 * @param creationDate creation date
 * @param updateDate latest update date
 * @param metadata metadata of the item
 * @param definition per-kind definition subdocument
 * @param extensions MCP extensions subdocument ({@code McpServer}/{@code McpTool}), {@code null} otherwise
 */
@Document(collection = "#{@environment.getProperty('management.mongodb.prefix')}aim_catalog_items")
public record CatalogItemMongo(
        @Id
        String id,
        String kind,
        String slug,
        String queryKey,
        String sourceId,
        String sourceKind,
        String parentId,
        String environmentId,
        String organizationId,
        Instant creationDate,
        Instant updateDate,
        Map<String, String> metadata,
        org.bson.Document definition,
        org.bson.Document extensions
) {
}
