package com.mineza.gamma.module.aim.core.llm.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.gamma.module.aim.core.deployable.model.PlanDetails;
import com.mineza.gamma.module.aim.core.deployable.model.PlanEditCommand;
import com.mineza.gamma.module.aim.core.deployable.model.PlanEdits;
import com.mineza.gamma.module.aim.core.deployable.model.PlanStatus;
import com.mineza.gamma.module.aim.core.deployable.model.PlanValidation;

import java.time.Instant;
import java.util.List;

import org.jspecify.annotations.Nullable;

/** An LLM-proxy plan: plan details plus its LLM security. */
public record LlmProxyPlan(
    String id,
    String name,
    @Nullable String description,
    String apiId,
    LlmProxyPlanSecurity security,
    PlanStatus status,
    @Nullable List<String> characteristics,
    @Nullable PlanValidation validation,
    boolean commentRequired,
    @Nullable Instant createdAt,
    @Nullable Instant updatedAt,
    @Nullable String definitionVersion,
    @Nullable JsonNode flows,
    PlanDetails details
) {

    /**
     * Applies an edit: the name and security are replaced, absent optional fields
     * keep their current value. Flows, identity and status are kept.
     */
    public LlmProxyPlan withEdit(PlanEditCommand command, LlmProxyPlanSecurity security) {
        // The name always comes from the command. A null characteristics, validation or
        // commentRequired keeps the current value. commentRequired is checked for null before it
        // is unboxed. createdAt and updatedAt are carried over unchanged, and the order-related
        // details go through details.withEdit. The constructor is positional, so adding a
        // component means updating all three copy methods.
        return new LlmProxyPlan(
            id,
            command.name(),
            PlanEdits.text(command.description(), description),
            apiId,
            security,
            status,
            command.characteristics() == null ? characteristics : command.characteristics(),
            command.validation() == null ? validation : command.validation(),
            command.commentRequired() == null ? commentRequired : command.commentRequired(),
            createdAt,
            updatedAt,
            definitionVersion,
            flows,
            details.withEdit(command)
        );
    }

    /** The same plan with a new status; flows and identity untouched. */
    public LlmProxyPlan withStatus(PlanStatus newStatus) {
        // Only status changes; details, including order, are passed through as they are.
        return new LlmProxyPlan(id, name, description, apiId, security, newStatus, characteristics,
            validation, commentRequired, createdAt, updatedAt, definitionVersion, flows, details);
    }

    /** The same plan with a new order; flows and identity untouched. */
    public LlmProxyPlan withOrder(int newOrder) {
        // The order is held in details, so it is the only component rebuilt here.
        return new LlmProxyPlan(id, name, description, apiId, security, status, characteristics,
            validation, commentRequired, createdAt, updatedAt, definitionVersion, flows,
            details.withOrder(newOrder));
    }
}
