/*
 * Keeps an API product's budgets as plans in APIM, secured by an API key read from the bearer
 * token. Creation builds a staging plan inside CreateApiProductPlanUseCase, then publishes it, and
 * deletes it again if publishing fails. Update, rerouting and counter alignment all follow the
 * same path: read the plan's stored flows, let BudgetPolicies pick out and rebuild the managed
 * flow, then write the flow list back through UpdateApiProductPlanFlowsUseCase. Each call builds
 * its own AuditInfo from the execution context and publisher. Deploying the product is a separate
 * call that no other method here makes.
 */
package com.mineza.gamma.module.aim.infra.service_provider.ai_workspace;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.ai_workspace.exception.AiWorkspaceLeftoverNotRemovedException;
import com.mineza.gamma.module.aim.core.ai_workspace.exception.BudgetFlowNotIdentifiedException;
import com.mineza.gamma.module.aim.core.ai_workspace.exception.BudgetNotFoundException;
import com.mineza.gamma.module.aim.core.ai_workspace.model.Budget;
import com.mineza.gamma.module.aim.core.ai_workspace.model.BudgetPeriod;
import com.mineza.gamma.module.aim.core.ai_workspace.model.DefaultBudget;
import com.mineza.gamma.module.aim.core.ai_workspace.model.RequestRate;
import com.mineza.gamma.module.aim.core.ai_workspace.model.RouterDefinition;
import com.mineza.gamma.module.aim.core.ai_workspace.model.RouterPolicyStep;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.BudgetApimWriterPort;
import com.mineza.gamma.module.aim.core.llm.model.ApiKeyConfiguration;
import com.mineza.gamma.module.aim.infra.service_provider.apim.AuditInfoFactory;

import io.gravitee.apim.core.api_product.model.ApiProduct;
import io.gravitee.apim.core.api_product.use_case.DeployApiProductUseCase;
import io.gravitee.apim.core.audit.model.AuditInfo;
import io.gravitee.apim.core.flow.crud_service.FlowCrudService;
import io.gravitee.apim.core.plan.crud_service.PlanCrudService;
import io.gravitee.apim.core.plan.model.Plan;
import io.gravitee.apim.core.plan.use_case.CreateApiProductPlanUseCase;
import io.gravitee.apim.core.plan.use_case.PlanOperationsUseCase;
import io.gravitee.apim.core.plan.use_case.UpdateApiProductPlanFlowsUseCase;
import io.gravitee.definition.model.v4.flow.Flow;
import io.gravitee.definition.model.v4.flow.step.Step;
import io.gravitee.definition.model.v4.plan.PlanMode;
import io.gravitee.definition.model.v4.plan.PlanSecurity;
import io.gravitee.definition.model.v4.plan.PlanStatus;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.rest.api.model.v4.plan.GenericPlanEntity;
import io.gravitee.rest.api.model.v4.plan.PlanSecurityType;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.common.UuidString;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Drives APIM to host budget plans on an API product: creates, publishes, updates, reroutes
 * and deletes the plans and their flows.
 */
@Component
@AllArgsConstructor
public class BudgetApimWriter implements BudgetApimWriterPort {

    private static final Logger log = NodeLoggerFactory.getLogger(BudgetApimWriter.class);

    /**
     * Budget plans are secured by an API key read from the bearer token.
     */
    private static final ApiKeyConfiguration BEARER_API_KEY = new ApiKeyConfiguration(
        ApiKeyConfiguration.ApiKeySource.BEARER,
        false,
        null,
        false
    );

    /**
     * Used only to turn BEARER_API_KEY into the JSON string stored as the plan's security
     * configuration.
     */
    private final ObjectMapper objectMapper;
    private final CreateApiProductPlanUseCase createApiProductPlanUseCase;
    private final DeployApiProductUseCase deployApiProductUseCase;
    private final PlanOperationsUseCase planOperationsUseCase;
    /**
     * Used only to check that a plan id exists and belongs to the given API product; the returned
     * plan is kept only in updateRoutingForBudgets, for its name.
     */
    private final PlanCrudService planCrudService;
    private final UpdateApiProductPlanFlowsUseCase updateApiProductPlanFlowsUseCase;
    /**
     * Reads stored flows keyed by plan id; a plan with no stored flows has no entry, so every
     * caller falls back to an empty list.
     */
    private final FlowCrudService flowCrudService;

    /**
     * Creates the budget under the fixed name "Default" and returns only the new plan id; the
     * status and other fields of the Budget are dropped.
     */
    @Override
    public String createDefaultBudgetPlan(
        String apiProductId,
        DefaultBudget defaultBudget,
        RouterDefinition router,
        ExecutionContext executionContext,
        String publisherUserId
    ) {
        return createBudget(
            apiProductId,
            "Default",
            defaultBudget.costBudget(),
            defaultBudget.period(),
            defaultBudget.requestRate(),
            router,
            executionContext,
            publisherUserId
        ).id();
    }

    /**
     * Works in two phases: the plan is created in STAGING status and then published. The returned
     * status is taken from the published plan, so it can be null if that plan or its status is
     * null.
     */
    @Override
    public Budget createBudget(
        String apiProductId,
        String name,
        long costBudget,
        BudgetPeriod period,
        @Nullable RequestRate requestRate,
        RouterDefinition router,
        ExecutionContext executionContext,
        String publisherUserId
    ) {
        var auditInfo = AuditInfoFactory.of(executionContext, publisherUserId);
        // The use case passes the API product to this factory, and buildBudgetPlan compiles the
        // flow with that product's id rather than with apiProductId.
        var created = createApiProductPlanUseCase.execute(
            new CreateApiProductPlanUseCase.Input(
                apiProductId,
                apiProduct -> buildBudgetPlan(apiProduct, name, costBudget, period, requestRate, router),
                auditInfo
            )
        );
        // If publishing fails, the plan is deleted and the exception propagates, so the caller
        // never gets a Budget for a plan that was rolled back.
        var published = publishOrDelete(apiProductId, created.id(), auditInfo);
        return new Budget(created.id(), name, statusOf(published), costBudget, period, requestRate);
    }

    /**
     * Replaces only the managed flow of an existing budget plan, and also renames the plan, since
     * the new name goes into the flow update.
     */
    @Override
    public Budget updateBudget(
        String apiProductId,
        String budgetId,
        String name,
        long costBudget,
        BudgetPeriod period,
        @Nullable RequestRate requestRate,
        ExecutionContext executionContext,
        String publisherUserId
    ) {
        // Only existence under this API product matters here; an unknown id, or a plan of another
        // product, ends in BudgetNotFoundException before any flows are read.
        planCrudService
            .findByPlanIdAndReferenceIdAndReferenceType(
                budgetId,
                apiProductId,
                GenericPlanEntity.ReferenceType.API_PRODUCT.name()
            )
            .orElseThrow(() -> new BudgetNotFoundException(budgetId));
        var existing = currentFlows(budgetId);
        // Refuse before writing anything when the managed flow cannot be identified.
        if (BudgetPolicies.managedFlowUnidentified(existing)) {
            throw new BudgetFlowNotIdentifiedException(budgetId);
        }
        // The current managed flow is passed in the slot where creation passes the router flow, so
        // the recompiled flow builds on what is stored rather than on a router.
        var managed = BudgetPolicies.compile(apiProductId, name, costBudget, period, requestRate, BudgetPolicies.managedFlow(existing));
        // Exactly one PlanFlows is submitted, so the first entry of the updated list is taken as
        // this budget's plan.
        var updated = updateApiProductPlanFlowsUseCase.execute(
            new UpdateApiProductPlanFlowsUseCase.Input(
                apiProductId,
                List.of(new UpdateApiProductPlanFlowsUseCase.PlanFlows(budgetId, name, BudgetPolicies.replacingManaged(existing, managed))
                ),
                AuditInfoFactory.of(executionContext, publisherUserId)
            )
        )
            .updated()
            .getFirst();
        return new Budget(budgetId, name, statusOf(updated), costBudget, period, requestRate);
    }

    @Override
    public void updateRoutingForBudgets(
        String apiProductId,
        List<String> budgetPlanIds,
        RouterDefinition router,
        ExecutionContext executionContext,
        String publisherUserId
    ) {
        // An empty list returns before any read or write.
        if (budgetPlanIds.isEmpty()) {
            return;
        }
        // The router steps are converted once and reused for every budget.
        var requestSteps = router.request().stream().map(BudgetApimWriter::toStep).toList();
        var responseSteps = router.response().stream().map(BudgetApimWriter::toStep).toList();
        // Each budget's plan is read to reroute its managed flow under the plan's name,
        // keeping the order the budgets were given in.
        var plans = budgetPlanIds.stream().collect(
            Collectors.toMap(
                budgetId -> budgetId,
                budgetId ->
                    planCrudService
                        .findByPlanIdAndReferenceIdAndReferenceType(
                            budgetId,
                            apiProductId,
                            GenericPlanEntity.ReferenceType.API_PRODUCT.name()
                        )
                        .orElseThrow(() -> new BudgetNotFoundException(budgetId)),
                (usable, ignored) -> usable,
                LinkedHashMap::new
            )
        );
        // A repeated id in budgetPlanIds keeps its first plan through the merge function, so each
        // plan is rerouted once. The flows of all plans are then fetched in a single read.
        var existingFlows = flowCrudService.getPlanV4Flows(plans.keySet());
        // Every budget is checked before anything is written: the first one in the given order
        // whose managed flow can't be identified throws, and no plan is updated.
        plans
            .keySet()
            .stream()
            .filter(budgetId -> BudgetPolicies.managedFlowUnidentified(existingFlows.getOrDefault(budgetId, List.of())))
            .findFirst()
            .ifPresent(budgetId -> {
                throw new BudgetFlowNotIdentifiedException(budgetId);
            });
        var planFlows = plans
            .entrySet()
            .stream()
            .map(entry -> {
                var existing = existingFlows.getOrDefault(entry.getKey(), List.of());
                // The rebuilt managed flow takes the plan's stored name, so a budget created as
                // "Default" keeps that name in its flow.
                var rerouted = BudgetPolicies.reroute(
                    BudgetPolicies.managedFlow(existing),
                    entry.getValue().getName(),
                    requestSteps,
                    responseSteps
                );
                // Passes null where updateBudget passes a new name, so this path only swaps flows.
                return new UpdateApiProductPlanFlowsUseCase.PlanFlows(
                    entry.getKey(),
                    null,
                    BudgetPolicies.replacingManaged(existing, rerouted)
                );
            })
            .toList();
        // All plans are written in one use-case call rather than one call per budget.
        updateApiProductPlanFlowsUseCase.execute(
            new UpdateApiProductPlanFlowsUseCase.Input(
                apiProductId,
                planFlows,
                AuditInfoFactory.of(executionContext, publisherUserId)
            )
        );
    }

    /**
     * Keys the counter of each budget's managed flow on the API product, for the budgets whose
     * flow is not keyed yet. Budgets whose plan has vanished in the meantime are skipped with a
     * warning.
     */
    @Override
    public void alignBudgetCounters(
        String apiProductId,
        List<String> budgetPlanIds,
        ExecutionContext executionContext,
        String publisherUserId
    ) {
        if (budgetPlanIds.isEmpty()) {
            return;
        }
        // Set.copyOf drops repeated ids for the read. The loop below still walks the list, so a
        // repeated id only overwrites its own map entry with the same result.
        var existingFlows = flowCrudService.getPlanV4Flows(Set.copyOf(budgetPlanIds));
        var aligned = new LinkedHashMap<String, List<Flow>>();
        for (String budgetId : budgetPlanIds) {
            var existing = existingFlows.getOrDefault(budgetId, List.of());
            // withCounterKey yields a value only when the managed flow still needs keying, so
            // budgets already aligned never reach the write.
            BudgetPolicies.withCounterKey(BudgetPolicies.managedFlow(existing), apiProductId)
                .ifPresent(flow -> aligned.put(budgetId, BudgetPolicies.replacingManaged(existing, flow)));
        }
        // Returns here when nothing needs keying, which skips the per-plan existence reads.
        if (aligned.isEmpty()) {
            return;
        }
        var planFlows = new ArrayList<UpdateApiProductPlanFlowsUseCase.PlanFlows>();
        for (var entry : aligned.entrySet()) {
            var budgetId = entry.getKey();
            // Existence is checked after the flows were read, so a plan deleted between the two
            // reads is left out of the write instead of failing it.
            var present = planCrudService
                .findByPlanIdAndReferenceIdAndReferenceType(
                    budgetId,
                    apiProductId,
                    GenericPlanEntity.ReferenceType.API_PRODUCT.name()
                )
                .isPresent();
            if (!present) {
                // Vanished between the two reads.
                log.warn("AI Workspace {}: budget {} vanished before its counter could be keyed", apiProductId, budgetId);
                continue;
            }
            planFlows.add(new UpdateApiProductPlanFlowsUseCase.PlanFlows(budgetId, null, entry.getValue()));
        }
        // Returns when every budget to align has vanished.
        if (planFlows.isEmpty()) {
            return;
        }
        updateApiProductPlanFlowsUseCase.execute(
            new UpdateApiProductPlanFlowsUseCase.Input(
                apiProductId,
                planFlows,
                AuditInfoFactory.of(executionContext, publisherUserId)
            )
        );
        // Logged only after the write returns; if execute throws, nothing is logged as keyed.
        planFlows.forEach(planFlow ->
            log.info("AI Workspace {}: keyed budget {} counter on the member", apiProductId, planFlow.planId())
        );
    }

    /**
     * Deploys the API product with whatever plans and flows it holds at that moment; none of the
     * create, update or delete methods call it.
     */
    @Override
    public void deployApiProduct(String apiProductId, ExecutionContext executionContext, String publisherUserId) {
        deployApiProductUseCase.execute(
            new DeployApiProductUseCase.Input(apiProductId, AuditInfoFactory.of(executionContext, publisherUserId))
        );
    }

    @Override
    public void deleteBudget(
        String apiProductId,
        String budgetId,
        ExecutionContext executionContext,
        String publisherUserId
    ) {
        // The read rejects unknown ids and pins the plan to this product.
        planCrudService
            .findByPlanIdAndReferenceIdAndReferenceType(
                budgetId,
                apiProductId,
                GenericPlanEntity.ReferenceType.API_PRODUCT.name()
            )
            .orElseThrow(() -> new BudgetNotFoundException(budgetId));
        var auditInfo = AuditInfoFactory.of(executionContext, publisherUserId);
        // Deletion goes through the same plan-operations use case as publishing, with the product
        // as the API_PRODUCT reference.
        planOperationsUseCase.execute(
            new PlanOperationsUseCase.Input(
                budgetId,
                apiProductId,
                GenericPlanEntity.ReferenceType.API_PRODUCT,
                PlanOperationsUseCase.Operation.DELETE,
                auditInfo
            )
        );
    }

    /**
     * Publishes the staged budget plan. If publishing fails, the plan is deleted so that no
     * staging plan is left behind; if that deletion fails too, a leftover exception is thrown.
     */
    private GenericPlanEntity publishOrDelete(String apiProductId, String budgetPlanId, AuditInfo auditInfo) {
        try {
            return planOperationsUseCase
                .execute(
                    new PlanOperationsUseCase.Input(
                        budgetPlanId,
                        apiProductId,
                        GenericPlanEntity.ReferenceType.API_PRODUCT,
                        PlanOperationsUseCase.Operation.PUBLISH,
                        auditInfo
                    )
                )
                .plan();
        } catch (RuntimeException e) {
            // Rolls back the staging plan; the original publish failure e is still pending.
            try {
                planOperationsUseCase.execute(
                    new PlanOperationsUseCase.Input(
                        budgetPlanId,
                        apiProductId,
                        GenericPlanEntity.ReferenceType.API_PRODUCT,
                        PlanOperationsUseCase.Operation.DELETE,
                        auditInfo
                    )
                );
            } catch (RuntimeException cleanupFailure) {
                // The cleanup failure is logged at debug with its stack trace. The thrown
                // exception takes the publish failure as its cause and carries the cleanup failure
                // as suppressed, so both stay visible.
                log.debug("Deleting staging plan {} of AI Workspace {} failed", budgetPlanId, apiProductId, cleanupFailure);
                var failure = AiWorkspaceLeftoverNotRemovedException.stagingPlanNotDeleted(
                    apiProductId,
                    budgetPlanId,
                    e
                );
                failure.addSuppressed(cleanupFailure);
                throw failure;
            }
            // Cleanup worked, so the caller sees the original publish failure unchanged.
            throw e;
        }
    }

    /**
     * The budget's current flows; an empty list when none are stored for it.
     */
    private List<Flow> currentFlows(String budgetId) {
        // The single-id set keeps this to one lookup; getOrDefault turns a missing entry into an
        // empty list.
        return flowCrudService.getPlanV4Flows(Set.of(budgetId)).getOrDefault(budgetId, List.of());
    }

    /**
     * Copies name, policy, configuration, enabled flag and condition one to one; the step carries
     * no other fields.
     */
    private static Step toStep(RouterPolicyStep step) {
        return Step
            .builder()
            .name(step.name())
            .policy(step.policy())
            .configuration(step.configuration())
            .enabled(step.enabled())
            .condition(step.condition())
            .build();
    }

    private static String statusOf(GenericPlanEntity plan) {
        // A null plan or a null status both give null; otherwise the enum name is returned, for
        // example "STAGING" for PlanStatus.STAGING.
        return plan == null || plan.getPlanStatus() == null ? null : plan.getPlanStatus().name();
    }

    /**
     * The current router expressed as a single flow, or {@code null} when it carries no steps.
     */
    private static @Nullable Flow routerFlow(RouterDefinition router) {
        // Only a router with both sides empty gives null. A router with request steps but no
        // response steps still yields a flow with an empty response list.
        if (router.request().isEmpty() && router.response().isEmpty()) {
            return null;
        }
        return Flow
            .builder()
            .request(router.request().stream().map(BudgetApimWriter::toStep).toList())
            .response(router.response().stream().map(BudgetApimWriter::toStep).toList())
            .build();
    }

    /**
     * Runs inside CreateApiProductPlanUseCase with the product the use case supplies. The plan it
     * returns is the staging plan that publishOrDelete then publishes.
     */
    private Plan buildBudgetPlan(
        ApiProduct created,
        String name,
        long costBudget,
        BudgetPeriod period,
        @Nullable RequestRate requestRate,
        RouterDefinition router
    ) {
        // The security type is the API_KEY label, and its configuration is the JSON of
        // BEARER_API_KEY, built through serialize.
        var security = new PlanSecurity();
        security.setType(PlanSecurityType.API_KEY.getLabel());
        security.setConfiguration(serialize(BEARER_API_KEY));
        // Uses the fully qualified definition Plan because the imported Plan is the core model
        // that wraps it. A fresh random id is generated, and the plan holds exactly one flow,
        // compiled from the budget values and the router flow, which may be null.
        var definition = io.gravitee.definition.model.v4.plan.Plan
            .builder()
            .id(UuidString.generateRandom())
            .name(name)
            .security(security)
            .status(PlanStatus.STAGING)
            .mode(PlanMode.STANDARD)
            .flows(List.of(BudgetPolicies.compile(created.getId(), name, costBudget, period, requestRate, routerFlow(router))))
            .build();
        // Ties the definition to the product the use case passed in.
        var plan = new Plan(created.getId(), definition);
        // Subscriptions to the budget plan are validated automatically.
        plan.setValidation(Plan.PlanValidationType.AUTO);
        return plan;
    }

    /**
     * A serialization failure is rethrown as an unchecked IllegalStateException, so it can leave
     * the plan-factory lambda in createBudget, which can't throw checked exceptions.
     */
    private String serialize(ApiKeyConfiguration configuration) {
        try {
            return objectMapper.writeValueAsString(configuration);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("The api-key plan configuration could not be serialized.", e);
        }
    }
}
