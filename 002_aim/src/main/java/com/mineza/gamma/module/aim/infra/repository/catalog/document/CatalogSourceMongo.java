package com.mineza.gamma.module.aim.infra.repository.catalog.document;

import java.time.Instant;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Persistable document for a {@code CatalogSource}, stored in the
 * {@code aim_catalog_sources} collection.
 * <p>
 * The {@code SourceDefinition} is embedded as a single schema-less BSON subdocument,
 * which still allows targeted queries (e.g. {@code definition.type}, {@code definition.apiId}).
 *
 * @param id id of the source
 * @param sourceKind kind of the source
 * @param environmentId environment id
 * @param organizationId organization id
 * @param creationDate creation date
 * @param updateDate latest update date
 * @param definition the type-specific source definition subdocument
 */
@Document(collection = "#{@environment.getProperty('management.mongodb.prefix')}aim_catalog_sources")
public record CatalogSourceMongo(
        @Id
        String id,
        String sourceKind,
        String environmentId,
        String organizationId,
        Instant creationDate,
        Instant updateDate,
        org.bson.Document definition
) {
}
