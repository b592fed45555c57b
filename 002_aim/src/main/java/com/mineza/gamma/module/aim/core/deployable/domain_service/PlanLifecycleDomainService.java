package com.mineza.gamma.module.aim.core.deployable.domain_service;

import com.mineza.gamma.module.aim.core.deployable.model.PlanEdit;
import com.mineza.gamma.module.aim.core.deployable.model.PlanStatus;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.PlanLifecycleWriterPort;

import io.gravitee.apim.core.DomainService;
import io.gravitee.apim.core.exception.ValidationDomainException;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.EnumSet;
import java.util.Set;

import lombok.AllArgsConstructor;

/**
 * Status-transition rules for plans. The statuses that may be closed: staging, published and deprecated
 * (NOT already closed).
 */
@DomainService
@AllArgsConstructor
public class PlanLifecycleDomainService {

    /**
     * CLOSED is absent, so closing twice is rejected. Together with the checks below, the
     * lifecycle is STAGING → PUBLISHED → DEPRECATED, and a plan can be closed from any of the
     * three.
     */
    private static final Set<PlanStatus> CLOSABLE = EnumSet.of(PlanStatus.STAGING, PlanStatus.PUBLISHED, PlanStatus.DEPRECATED);

    private final PlanLifecycleWriterPort writer;

    /** Returns the new status. */
    public PlanStatus publish(
        String apiId,
        String planId,
        PlanStatus current,
        ExecutionContext ctx,
        String userId
    ) {
        return publish(apiId, planId, current, ctx, userId, () -> {});
    }

    /**
     * Publishes a staging plan, running {@code preFlight} before the write.
     */
    public PlanStatus publish(
        String apiId,
        String planId,
        PlanStatus current,
        ExecutionContext ctx,
        String userId,
        Runnable preFlight
    ) {
        // The status check runs before preFlight, so preFlight only ever sees a staging plan. An
        // exception from preFlight prevents the write.
        if (current != PlanStatus.STAGING) {
            throw new ValidationDomainException("Only staging plans can be published");
        }
        preFlight.run();
        // The returned status is the expected outcome, not a value read back from the writer.
        writer.publishPlan(apiId, planId, ctx, userId);
        return PlanStatus.PUBLISHED;
    }

    /** Deprecates a published plan and returns the new status (DEPRECATED). */
    public PlanStatus deprecate(String apiId, String planId, PlanStatus current, ExecutionContext ctx, String userId) {
        if (current != PlanStatus.PUBLISHED) {
            throw new ValidationDomainException("Only published plans can be deprecated");
        }
        writer.deprecatePlan(apiId, planId, ctx, userId);
        return PlanStatus.DEPRECATED;
    }

    public PlanStatus close(String apiId, String planId, PlanStatus current, ExecutionContext ctx, String userId) {
        if (!CLOSABLE.contains(current)) {
            throw new ValidationDomainException("Plan cannot be closed from status " + current);
        }
        writer.closePlan(apiId, planId, ctx, userId);
        return PlanStatus.CLOSED;
    }

    /** Updates a plan; rejects closed plans. */
    public void update(
        String apiId,
        String planId,
        PlanStatus current,
        PlanEdit edit,
        ExecutionContext ctx,
        String userId
    ) {
        update(apiId, planId, current, edit, ctx, userId, () -> {});
    }

    /**
     * Updates a plan, running {@code preFlight} before the write.
     */
    public void update(
        String apiId,
        String planId,
        PlanStatus current,
        PlanEdit edit,
        ExecutionContext ctx,
        String userId,
        Runnable preFlight
    ) {
        // Any status except CLOSED is editable, including DEPRECATED.
        if (current == PlanStatus.CLOSED) {
            throw new ValidationDomainException("A closed plan cannot be edited");
        }
        // preFlight runs after the closed check and before the write; if it throws, nothing is
        // written.
        preFlight.run();
        writer.updatePlan(apiId, planId, edit, ctx, userId);
    }

    /** Validate and apply a plan reorder — only published plans may change order; orders start at 1. */
    public int reorder(
        String apiId,
        String planId,
        PlanStatus current,
        int order,
        ExecutionContext ctx,
        String userId
    ) {
        if (current != PlanStatus.PUBLISHED) {
            throw new ValidationDomainException("Only published plans can be reordered");
        }
        // Order 0 and negative orders are rejected; there is no upper bound check here.
        if (order < 1) {
            throw new ValidationDomainException("A plan order starts at 1");
        }
        // Returns whatever the writer reports for the reorder.
        return writer.reorderPlan(apiId, planId, order, ctx, userId);
    }

    /** Shared plan-update invariant: a plan's security type is immutable. */
    public static void requireSameSecurityType(Enum<?> stored, Enum<?> requested) {
        // Identity comparison is enough for enum constants. Two nulls pass, and constants of
        // different enum types always differ.
        if (stored != requested) {
            throw new ValidationDomainException(
                "A plan's security type cannot be changed (plan is " + stored + "). Create a new plan instead."
            );
        }
    }
}
