/*
 * Copies a core CatalogSource field for field into the response for a catalog source. Unlike the
 * item responses, it has no kind or entityId and is not one of the CatalogItemResponse permits.
 */
package com.mineza.gamma.module.aim.catalog.rest.response;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.mineza.gamma.module.aim.catalog.model.CatalogSource;
import com.mineza.gamma.module.aim.core.source.model.SourceDefinition;

import java.time.Instant;
import java.util.UUID;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record CatalogSourceResponse(
        UUID id,
        String sourceKind,
        String environmentId,
        String organizationId,
        @JsonFormat(shape = JsonFormat.Shape.STRING) Instant creationDate,
        @JsonFormat(shape = JsonFormat.Shape.STRING) Instant updateDate,
        SourceDefinition definition
) {
    /**
     * Pure pass-through: the SourceDefinition is handed on as the source returns it, and null
     * fields drop out of the JSON.
     */
    public static CatalogSourceResponse fromCore(CatalogSource source) {
        return new CatalogSourceResponse(
                source.id(),
                source.sourceKind(),
                source.environmentId(),
                source.organizationId(),
                source.creationDate(),
                source.updateDate(),
                source.definition());
    }
}
