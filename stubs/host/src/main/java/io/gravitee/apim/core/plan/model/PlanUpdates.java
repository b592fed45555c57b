// Stand-in for the host's type: the new values of a plan's editable fields.
package io.gravitee.apim.core.plan.model;

import io.gravitee.rest.api.model.v4.plan.GenericPlanEntity;
import java.util.List;
import java.util.Set;
import lombok.Builder;
import lombok.Value;

@Value
@Builder(toBuilder = true)
public class PlanUpdates {

    String id;
    String name;
    String crossId;
    String description;
    boolean commentRequired;
    String commentMessage;
    String generalConditions;
    List<String> excludedGroups;
    List<String> characteristics;
    int order;
    Set<String> tags;
    String selectionRule;
    String securityConfiguration;
    Plan.PlanValidationType validation;
    String referenceId;
    GenericPlanEntity.ReferenceType referenceType;
}
