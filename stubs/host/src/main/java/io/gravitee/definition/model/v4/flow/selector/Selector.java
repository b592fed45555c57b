// Stand-in for the host's type: what a flow applies to.
package io.gravitee.definition.model.v4.flow.selector;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", visible = true)
@JsonSubTypes(
    {
        // Unlike the host's type, this stub registers no "channel" selector subtype.
        @JsonSubTypes.Type(value = HttpSelector.class, name = "http"),
        @JsonSubTypes.Type(value = ConditionSelector.class, name = "condition"),
        @JsonSubTypes.Type(value = McpSelector.class, name = "mcp"),
    }
)
public abstract class Selector {

    public abstract SelectorType getType();
}
