/*
 * Maps a core Skill to the catalog item response for skills and is the Skill branch of
 * CatalogItemResponse.fromCore. Common fields are copied across, entityId is derived from "skill"
 * and the slug, and null components are omitted from the output.
 */
package com.mineza.gamma.module.aim.catalog.rest.response;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.mineza.gamma.module.aim.catalog.def.SkillDefinition;
import com.mineza.gamma.module.aim.catalog.model.Skill;
import com.mineza.gamma.module.aim.core.shared.CatalogEntityId;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record SkillResponse(
        UUID id, String entityId, String slug, UUID sourceId, String sourceKind, UUID parentId,
        String environmentId, String organizationId,
        @JsonFormat(shape = JsonFormat.Shape.STRING) Instant creationDate,
        @JsonFormat(shape = JsonFormat.Shape.STRING) Instant updateDate,
        Map<String, String> metadata,
        SkillDefinition definition
) implements CatalogItemResponse {

    /**
     * Written as "kind"; the same literal prefixes entityId in fromCore, so both must change
     * together.
     */
    @JsonProperty("kind")
    public String kind() {
        return "skill";
    }

    public static SkillResponse fromCore(Skill skill) {
        return new SkillResponse(
                skill.id(),
                CatalogEntityId.qualify("skill", skill.slug()),
                skill.slug(), skill.sourceId(), skill.sourceKind(), skill.parentId(),
                skill.environmentId(), skill.organizationId(),
                skill.creationDate(), skill.updateDate(),
                skill.metadata(), skill.definition());
    }
}
