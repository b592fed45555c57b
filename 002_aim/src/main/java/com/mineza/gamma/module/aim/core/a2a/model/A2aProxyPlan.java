/*
 * Immutable read model of one A2A proxy plan. Its copy methods return new instances that change
 * only edited fields, status or order. Id, apimPlanId, owning proxy id and createdAt pass
 * unchanged through every copy.
 */
package com.mineza.gamma.module.aim.core.a2a.model;

import com.mineza.gamma.module.aim.core.deployable.model.PlanDetails;
import com.mineza.gamma.module.aim.core.deployable.model.PlanEditCommand;
import com.mineza.gamma.module.aim.core.deployable.model.PlanEdits;
import com.mineza.gamma.module.aim.core.deployable.model.PlanStatus;
import com.mineza.gamma.module.aim.core.deployable.model.PlanValidation;

import java.time.Instant;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Read model of an A2A proxy plan on the domain side.
 */
public record A2aProxyPlan(
        String id,
        String apimPlanId,
        String a2aProxyId,
        String name,
        A2aProxyPlanSecurity security,
        PlanStatus status,
        Instant createdAt,
        @Nullable String description,
        @Nullable List<String> characteristics,
        @Nullable PlanValidation validation,
        boolean commentRequired,
        PlanDetails details) {

    /**
     * Name and security are always replaced. PlanEdits.text resolves the description against the
     * current value. Characteristics, validation and commentRequired keep their current values
     * when the command leaves them null, and details applies its own edit from the same command.
     */
    public A2aProxyPlan withEdit(PlanEditCommand command, A2aProxyPlanSecurity newSecurity) {
        return new A2aProxyPlan(
                id,
                apimPlanId,
                a2aProxyId,
                command.name(),
                newSecurity,
                status,
                createdAt,
                PlanEdits.text(command.description(), description),
                command.characteristics() != null ? command.characteristics() : characteristics,
                command.validation() != null ? command.validation() : validation,
                command.commentRequired() != null ? command.commentRequired() : commentRequired,
                details.withEdit(command));
    }

    /**
     * Swaps the status alone; no transition rule is checked here.
     */
    public A2aProxyPlan withStatus(PlanStatus newStatus) {
        return new A2aProxyPlan(
                id, apimPlanId, a2aProxyId, name, security, newStatus, createdAt, description, characteristics,
                validation, commentRequired, details);
    }

    /**
     * Order lives inside details, so only details is rebuilt.
     */
    public A2aProxyPlan withOrder(int newOrder) {
        return new A2aProxyPlan(
                id, apimPlanId, a2aProxyId, name, security, status, createdAt, description, characteristics, validation,
                commentRequired, details.withOrder(newOrder));
    }
}
