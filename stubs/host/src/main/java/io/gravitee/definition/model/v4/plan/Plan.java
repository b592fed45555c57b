// Stand-in for the host's type: the definition of a v4 plan.
package io.gravitee.definition.model.v4.plan;

import io.gravitee.definition.model.v4.flow.Flow;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class Plan {

    private String id;
    private String name;
    private PlanSecurity security;
    private PlanMode mode;
    private PlanStatus status;
    private String selectionRule;
    private java.util.Set<String> tags;
    private List<Flow> flows;
}
