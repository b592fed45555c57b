/*
 * Polymorphic wire selector: Jackson picks the record type from the JSON "type" property, and the
 * sealed interface limits it to the HTTP, condition and MCP records. toCoreSelector goes to the
 * gateway model, and fromCoreSelector comes back by matching on the runtime class.
 */
package com.mineza.gamma.module.aim.infra.adapter.wire;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.gravitee.definition.model.v4.flow.selector.ConditionSelector;
import io.gravitee.definition.model.v4.flow.selector.HttpSelector;
import io.gravitee.definition.model.v4.flow.selector.McpSelector;
import io.gravitee.definition.model.v4.flow.selector.Selector;

import org.jspecify.annotations.Nullable;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes(
    {
        // Each subtype is read under both an uppercase and a lowercase type name, for example
        // "HTTP" or "http", and is written with the uppercase name.
        @JsonSubTypes.Type(value = StudioHttpSelector.class, name = "HTTP", names = { "http" }),
        @JsonSubTypes.Type(value = StudioConditionSelector.class, name = "CONDITION", names = { "condition" }),
        @JsonSubTypes.Type(value = StudioMcpSelector.class, name = "MCP", names = { "mcp" }),
    }
)
public sealed interface StudioSelector permits StudioHttpSelector, StudioConditionSelector, StudioMcpSelector {
    Selector toCoreSelector();

    static StudioSelector fromCoreSelector(@Nullable Selector selector) {
        return switch (selector) {
            // A null selector, or a selector of any other class, is reported as a corrupted or
            // unsupported flow by throwing IllegalStateException rather than being skipped.
            case null -> throw new IllegalStateException("Corrupted flow: null selector");
            case HttpSelector http -> new StudioHttpSelector(http.getPath(), http.getPathOperator(), http.getMethods());
            case ConditionSelector condition -> new StudioConditionSelector(condition.getCondition());
            case McpSelector mcp -> new StudioMcpSelector(mcp.getMethods());
            default -> throw new IllegalStateException("Unsupported gamma proxy selector type: " + selector.getType());
        };
    }
}
