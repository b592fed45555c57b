// Stand-in for the host's type: how flows are picked.
package io.gravitee.definition.model.v4.flow.execution;

public enum FlowMode {
    DEFAULT,
    BEST_MATCH,
}
