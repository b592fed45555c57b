/*
 * Turns a core Agent into the JSON shape returned for agent catalog entries, and is the branch
 * CatalogItemResponse.fromCore takes for an Agent. Null components are left out of the output
 * because of NON_NULL, and both timestamps are written as strings rather than as numeric values.
 */
package com.mineza.gamma.module.aim.catalog.rest.response;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.mineza.gamma.module.aim.catalog.def.AgentDefinition;
import com.mineza.gamma.module.aim.catalog.model.Agent;
import com.mineza.gamma.module.aim.core.shared.CatalogEntityId;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

/**
 * API response for an agent catalog entity.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record AgentResponse(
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
        AgentDefinition definition
) implements CatalogItemResponse {

    /**
     * Serialized as a "kind" property next to the record components so clients can tell item types
     * apart; the literal must stay identical to the prefix passed to CatalogEntityId.qualify in
     * fromCore.
     */
    @JsonProperty("kind")
    public String kind() {
        return "agent";
    }

    public static AgentResponse fromCore(Agent agent) {
        return new AgentResponse(
                agent.id(),
                CatalogEntityId.qualify("agent", agent.slug()),
                agent.slug(), agent.sourceId(), agent.sourceKind(), agent.parentId(),
                agent.environmentId(), agent.organizationId(),
                agent.creationDate(), agent.updateDate(),
                agent.metadata(), agent.definition());
    }
}
