// Stand-in for the host's plan update: applies the new values to the stored plan and stores its flows.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.api.crud_service.ApiCrudService;
import io.gravitee.apim.core.flow.crud_service.FlowCrudService;
import io.gravitee.apim.core.plan.crud_service.PlanCrudService;
import io.gravitee.apim.core.plan.model.Plan;
import io.gravitee.apim.core.plan.model.PlanUpdates;
import io.gravitee.apim.core.plan.use_case.UpdatePlanUseCase;
import io.gravitee.definition.model.v4.plan.PlanSecurity;
import java.time.ZonedDateTime;
import org.springframework.stereotype.Component;

@Component
public class InMemoryUpdatePlanUseCase implements UpdatePlanUseCase {

    private final PlanCrudService planCrudService;
    private final FlowCrudService flowCrudService;
    private final ApiCrudService apiCrudService;

    public InMemoryUpdatePlanUseCase(PlanCrudService planCrudService, FlowCrudService flowCrudService, ApiCrudService apiCrudService) {
        this.planCrudService = planCrudService;
        this.flowCrudService = flowCrudService;
        this.apiCrudService = apiCrudService;
    }

    @Override
    public Output execute(Input input) {
        PlanUpdates updates = input.planToUpdate();
        Plan existing = planCrudService.getById(updates.getId());
        var definition = existing.getPlanDefinitionHttpV4();
        if (definition != null) {
            definition.setName(updates.getName());
            definition.setSelectionRule(updates.getSelectionRule());
            if (definition.getSecurity() != null) {
                definition.setSecurity(new PlanSecurity(definition.getSecurity().getType(), updates.getSecurityConfiguration()));
            }
        }
        Plan updated = existing
            .toBuilder()
            .name(updates.getName())
            .description(updates.getDescription())
            .commentRequired(updates.isCommentRequired())
            .commentMessage(updates.getCommentMessage())
            .generalConditions(updates.getGeneralConditions())
            .excludedGroups(updates.getExcludedGroups())
            .characteristics(updates.getCharacteristics())
            .order(updates.getOrder())
            .planTags(updates.getTags())
            .validation(updates.getValidation())
            .planDefinitionHttpV4(definition)
            .updatedAt(ZonedDateTime.now())
            .build();
        planCrudService.create(updated);
        if (input.flowProvider() != null) {
            flowCrudService.savePlanFlows(updated.getId(), input.flowProvider().apply(apiCrudService.get(input.apiId())));
        }
        return new Output(updated);
    }
}
