// Stand-in for the host's type: how a path selector compares paths.
package io.gravitee.definition.model.flow;

public enum Operator {
    EQUALS,
    STARTS_WITH,
}
