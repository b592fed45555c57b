// Stand-in for the host's API product plan creation: builds the plan for the product and stores it with its flows.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.api_product.crud_service.ApiProductCrudService;
import io.gravitee.apim.core.flow.crud_service.FlowCrudService;
import io.gravitee.apim.core.plan.crud_service.PlanCrudService;
import io.gravitee.apim.core.plan.model.Plan;
import io.gravitee.apim.core.plan.use_case.CreateApiProductPlanUseCase;
import io.gravitee.rest.api.model.v4.plan.GenericPlanEntity;
import java.time.ZonedDateTime;
import java.util.UUID;
import org.springframework.stereotype.Component;

@Component
public class InMemoryCreateApiProductPlanUseCase implements CreateApiProductPlanUseCase {

    private final ApiProductCrudService products;
    private final PlanCrudService plans;
    private final FlowCrudService flows;

    public InMemoryCreateApiProductPlanUseCase(ApiProductCrudService products, PlanCrudService plans, FlowCrudService flows) {
        this.products = products;
        this.plans = plans;
        this.flows = flows;
    }

    @Override
    public Output execute(Input input) {
        var product = products.get(input.apiProductId());
        Plan plan = input.planFactory().apply(product);
        var definition = plan.getPlanDefinitionHttpV4();
        String id = definition != null && definition.getId() != null ? definition.getId() : UUID.randomUUID().toString();
        Plan created = plans.create(
            plan.toBuilder().id(id).name(definition == null ? plan.getName() : definition.getName()).apiId(product.getId()).referenceId(product.getId())
                .referenceType(GenericPlanEntity.ReferenceType.API_PRODUCT).createdAt(ZonedDateTime.now()).build()
        );
        if (definition != null && definition.getFlows() != null) {
            flows.savePlanFlows(id, definition.getFlows());
        }
        return new Output(id, created);
    }
}
