// Stand-in for the host's type: the definition of a v4 plan.
package io.gravitee.definition.model.v4.plan;

import lombok.Data;

@Data
public class Plan {

    private String id;
    private PlanSecurity security;
    private PlanMode mode;
    private PlanStatus status;
}
