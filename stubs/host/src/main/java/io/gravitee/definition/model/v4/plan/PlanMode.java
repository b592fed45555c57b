// Stand-in for the host's type: the mode of a plan.
package io.gravitee.definition.model.v4.plan;

public enum PlanMode {
    STANDARD,
    PUSH,
}
