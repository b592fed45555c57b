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
    private String crossId;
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
    private java.util.List<String> characteristics;
    private boolean commentRequired;
    private String commentMessage;
    private String generalConditions;
    private java.util.List<String> excludedGroups;
    private java.util.Set<String> planTags;
    private int order;
    private java.time.ZonedDateTime updatedAt;

    public io.gravitee.definition.model.v4.plan.PlanStatus getPlanStatus() {
        return planDefinitionHttpV4 == null ? null : planDefinitionHttpV4.getStatus();
    }

    public io.gravitee.definition.model.v4.plan.PlanMode getPlanMode() {
        return planDefinitionHttpV4 == null ? null : planDefinitionHttpV4.getMode();
    }

    public String getSelectionRule() {
        return planDefinitionHttpV4 == null ? null : planDefinitionHttpV4.getSelectionRule();
    }

    public enum PlanValidationType {
        AUTO,
        MANUAL,
    }
}
