// Stand-in for the host's type: the kind of a flow selector.
package io.gravitee.definition.model.v4.flow.selector;

public enum SelectorType {
    HTTP,
    CONDITION,
    MCP,
}
