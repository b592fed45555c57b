/*
 * Maps a core Knowledge entry to its catalog item response and is the Knowledge branch of
 * CatalogItemResponse.fromCore. The common catalog fields are copied straight across, entityId is
 * derived from the kind literal and the slug, and null components are dropped from the JSON.
 */
package com.mineza.gamma.module.aim.catalog.rest.response;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.mineza.gamma.module.aim.catalog.def.KnowledgeDefinition;
import com.mineza.gamma.module.aim.catalog.model.Knowledge;
import com.mineza.gamma.module.aim.core.shared.CatalogEntityId;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record KnowledgeResponse(
        UUID id,
        String entityId,
        String slug,
        UUID sourceId,
        String sourceKind,
        UUID parentId,
        String environmentId,
        String organizationId,
        @JsonFormat(shape = JsonFormat.Shape.STRING) Instant creationDate,
        @JsonFormat(shape = JsonFormat.Shape.STRING) Instant updateDate,
        Map<String, String> metadata,
        KnowledgeDefinition definition
) implements CatalogItemResponse {

    /**
     * Emitted as "kind" in the JSON; keep it equal to the "knowledge" prefix used for entityId in
     * fromCore, or the two fields will disagree.
     */
    @JsonProperty("kind")
    public String kind() {
        return "knowledge";
    }

    public static KnowledgeResponse fromCore(Knowledge knowledge) {
        return new KnowledgeResponse(
                knowledge.id(),
                CatalogEntityId.qualify("knowledge", knowledge.slug()),
                knowledge.slug(), knowledge.sourceId(), knowledge.sourceKind(), knowledge.parentId(),
                knowledge.environmentId(), knowledge.organizationId(),
                knowledge.creationDate(), knowledge.updateDate(),
                knowledge.metadata(), knowledge.definition());
    }
}
