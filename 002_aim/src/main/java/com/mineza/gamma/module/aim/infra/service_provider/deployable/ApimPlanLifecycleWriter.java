/*
 * Carries plan status changes, field edits and reordering onto the APIM plans of one API. Every
 * operation first resolves the plan through find. It matches the key against both plan id and plan
 * name and, when several plans match, prefers one that is not CLOSED. Status changes and order
 * numbers are written straight back through the crud service. Field edits go through
 * UpdatePlanUseCase together with an audit record built from the caller's context.
 */
package com.mineza.gamma.module.aim.infra.service_provider.deployable;

import com.mineza.gamma.module.aim.core.deployable.model.PlanEdit;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.PlanLifecycleWriterPort;
import com.mineza.gamma.module.aim.infra.service_provider.apim.AuditInfoFactory;

import io.gravitee.apim.core.plan.crud_service.PlanCrudService;
import io.gravitee.apim.core.plan.exception.PlanNotFoundException;
import io.gravitee.apim.core.plan.model.Plan;
import io.gravitee.apim.core.plan.model.PlanUpdates;
import io.gravitee.apim.core.plan.query_service.PlanQueryService;
import io.gravitee.apim.core.plan.use_case.UpdatePlanUseCase;
import io.gravitee.definition.model.v4.plan.PlanStatus;
import io.gravitee.rest.api.model.v4.plan.GenericPlanEntity;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * The plan lifecycle and edits on the APIM plans of a deployable. A plan is addressed by its name; among plans of the
 * same name the one not closed is taken.
 */
@Component
@RequiredArgsConstructor
public class ApimPlanLifecycleWriter implements PlanLifecycleWriterPort {

    /**
     * Lists the plans of an API; find and reorderPlan each query again, so nothing is kept between
     * calls.
     */
    private final PlanQueryService planQueryService;
    /**
     * Writes a plan back as given, without the use case or an audit record; used for status
     * changes and renumbering.
     */
    private final PlanCrudService planCrudService;
    /**
     * Applies field edits; it receives the audit info built in updatePlan.
     */
    private final UpdatePlanUseCase updatePlanUseCase;

    @Override
    public void publishPlan(String apiId, String planName, ExecutionContext e, String userId) {
        setStatus(apiId, planName, PlanStatus.PUBLISHED);
    }

    @Override
    public void deprecatePlan(String apiId, String planName, ExecutionContext e, String userId) {
        setStatus(apiId, planName, PlanStatus.DEPRECATED);
    }

    @Override
    public void closePlan(String apiId, String planName, ExecutionContext e, String userId) {
        setStatus(apiId, planName, PlanStatus.CLOSED);
    }

    /** A null field of the edit keeps the plan's current value. */
    @Override
    public void updatePlan(String apiId, String planName, PlanEdit edit, ExecutionContext e, String userId) {
        // Each field falls back to the plan's current value, so the use case receives a complete
        // replacement rather than a partial patch.
        Plan plan = find(apiId, planName);
        // Tags and the security configuration live in the HTTP v4 definition; when it is null they
        // become null unless the edit sets them.
        var definition = plan.getPlanDefinitionHttpV4();
        // General conditions and order always come from the plan, so an edit never changes them.
        // Validation is mapped by constant name, so valueOf throws IllegalArgumentException if the
        // edit's constant has no same-named Plan.PlanValidationType. Edited tags go into a
        // LinkedHashSet, which keeps their order and drops duplicates.
        var updates = PlanUpdates
            .builder()
            .id(plan.getId())
            .crossId(plan.getCrossId())
            .name(edit.name() != null ? edit.name() : plan.getName())
            .description(edit.description() != null ? edit.description() : plan.getDescription())
            .characteristics(edit.characteristics() != null ? edit.characteristics() : plan.getCharacteristics())
            .validation(edit.validation() != null ? Plan.PlanValidationType.valueOf(edit.validation().name()) : plan.getValidation())
            .commentRequired(edit.commentRequired() != null ? edit.commentRequired() : plan.isCommentRequired())
            .commentMessage(edit.commentMessage() != null ? edit.commentMessage() : plan.getCommentMessage())
            .generalConditions(plan.getGeneralConditions())
            .excludedGroups(edit.excludedGroups() != null ? edit.excludedGroups() : plan.getExcludedGroups())
            .order(plan.getOrder())
            .tags(edit.tags() != null ? new LinkedHashSet<>(edit.tags()) : definition == null ? null : definition.getTags())
            .selectionRule(edit.selectionRule() != null ? edit.selectionRule() : plan.getSelectionRule())
            .securityConfiguration(
                edit.securityConfiguration() != null
                    ? edit.securityConfiguration()
                    : definition == null || definition.getSecurity() == null ? null : definition.getSecurity().getConfiguration()
            )
            .referenceId(apiId)
            .referenceType(GenericPlanEntity.ReferenceType.API)
            .build();
        // The audit info records the change under the caller's organization, environment and user.
        updatePlanUseCase.execute(UpdatePlanUseCase.Input.builder().planToUpdate(updates).apiId(apiId).auditInfo(AuditInfoFactory.of(e, userId)).build());
    }

    /** Moves the plan to the given order (from 1, as its callers pass it; bounded) among the plans of the API, numbers them from 1 and returns its order. */
    @Override
    public int reorderPlan(String apiId, String planName, int delta, ExecutionContext e, String userId) {
        // Throws PlanNotFoundException before anything is reordered when the key matches no plan.
        Plan plan = find(apiId, planName);
        List<Plan> ordered = new ArrayList<>(planQueryService.findAllByApiId(apiId));
        // Sorting by the stored order puts the list in its current sequence before the plan is
        // moved.
        ordered.sort(Comparator.comparingInt(Plan::getOrder));
        int from = ordered.indexOf(plan);
        ordered.remove(from);
        // delta is a 1-based target slot clamped to the list after removal: with 4 plans, delta 9
        // gives min(3, 8) = 3, the last slot, and delta 0 or less gives slot 0.
        int to = Math.max(0, Math.min(ordered.size(), delta - 1));
        ordered.add(to, plan);
        // Renumbers all plans 1..n but writes only those whose order changed, so the plans before
        // the moved one usually cost no update.
        for (int i = 0; i < ordered.size(); i++) {
            Plan p = ordered.get(i);
            if (p.getOrder() != i + 1) {
                planCrudService.update(p.toBuilder().order(i + 1).build());
            }
        }
        // Returns the 1-based slot actually taken after clamping, which differs from delta when
        // delta was out of range.
        return to + 1;
    }

    /**
     * A plan without an HTTP v4 definition keeps its status but is still written back.
     */
    private void setStatus(String apiId, String planName, PlanStatus status) {
        Plan plan = find(apiId, planName);
        if (plan.getPlanDefinitionHttpV4() != null) {
            plan.getPlanDefinitionHttpV4().setStatus(status);
        }
        planCrudService.update(plan);
    }

    private Plan find(String apiId, String planName) {
        return planQueryService
            .findAllByApiId(apiId)
            .stream()
            // Every caller passes the plan id here (the port names it planName); a name still finds the plan.
            .filter(plan -> planName.equals(plan.getId()) || planName.equals(plan.getName()))
            .min(Comparator.comparing(plan -> plan.getPlanStatus() == PlanStatus.CLOSED))
            .orElseThrow(() -> new PlanNotFoundException(planName));
    }
}
