// Stand-in for the host's type: a plan of an API.
package io.gravitee.apim.core.plan.model;

import io.gravitee.definition.model.v4.plan.PlanSecurity;
import io.gravitee.rest.api.model.v4.plan.GenericPlanEntity;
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
    private String apiId;
    private String name;
    private String description;
    private java.time.ZonedDateTime createdAt;
    private String referenceId;
    private GenericPlanEntity.ReferenceType referenceType;
    private PlanSecurity planSecurity;
    private io.gravitee.definition.model.DefinitionVersion definitionVersion;
    private io.gravitee.definition.model.v4.plan.Plan planDefinitionHttpV4;
    private PlanValidationType validation;
    private io.gravitee.definition.model.v4.ApiType apiType;

    public enum PlanValidationType {
        AUTO,
        MANUAL,
    }
}
