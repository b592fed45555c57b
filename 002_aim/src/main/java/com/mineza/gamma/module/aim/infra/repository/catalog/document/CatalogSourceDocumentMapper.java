/*
 * Converts CatalogSource to CatalogSourceMongo and back field by field. The UUID id becomes its
 * string form, and the SourceDefinition becomes a BSON Document through Jackson. A null id or
 * definition stays null in both directions.
 */
package com.mineza.gamma.module.aim.infra.repository.catalog.document;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.mineza.gamma.module.aim.catalog.model.CatalogSource;
import com.mineza.gamma.module.aim.core.source.model.SourceDefinition;

import java.util.UUID;

import org.bson.Document;

/**
 * Maps the {@link CatalogSource} record to and from the {@code aim_catalog_sources}
 * document. Its {@link SourceDefinition} is stored as a nested {@link Document} (raw MongoDB
 * subdocument) and converted with Jackson.
 */
public class CatalogSourceDocumentMapper {

    /**
     * Unknown properties are ignored so stored definitions with extra fields still read;
     * JavaTimeModule covers java.time values.
     */
    private final ObjectMapper objectMapper = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    public CatalogSourceMongo toDocument(CatalogSource source) {
        return new CatalogSourceMongo(
                source.id() == null ? null : source.id().toString(),
                source.sourceKind(),
                source.environmentId(),
                source.organizationId(),
                source.creationDate(),
                source.updateDate(),
                source.definition() == null ? null : objectMapper.convertValue(source.definition(), Document.class)
        );
    }

    /**
     * A stored id that is not a valid UUID makes UUID.fromString throw IllegalArgumentException.
     */
    public CatalogSource toModel(CatalogSourceMongo d) {
        return new CatalogSource(
                d.id() == null ? null : UUID.fromString(d.id()),
                d.sourceKind(),
                d.environmentId(),
                d.organizationId(),
                d.creationDate(),
                d.updateDate(),
                d.definition() == null ? null : objectMapper.convertValue(d.definition(), SourceDefinition.class)
        );
    }
}
