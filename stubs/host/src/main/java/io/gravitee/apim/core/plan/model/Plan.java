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
public class Plan implements io.gravitee.rest.api.model.v4.plan.GenericPlanEntity {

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

    /** A plan of the API (or API product) {@code referenceId} with the given definition. */
    public Plan(String referenceId, io.gravitee.definition.model.v4.plan.Plan definition) {
        this.id = definition.getId();
        this.name = definition.getName();
        this.referenceId = referenceId;
        this.planDefinitionHttpV4 = definition;
    }

    /** The plan's security, as its v4 definition holds it when the plan has none of its own. */
    public PlanSecurity getPlanSecurity() {
        return planSecurity != null ? planSecurity : planDefinitionHttpV4 == null ? null : planDefinitionHttpV4.getSecurity();
    }

    /**
     * This stub reads only the HTTP v4 definition and ignores definitionVersion and apiType,
     * whereas the host's Plan picks the definition to read (v2, native v4, federated or HTTP v4)
     * by its version.
     */
    @Override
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
