/*
 * Contract of accessors that a plan creation request must supply on top of PlanDetailsCommand,
 * with Jakarta constraints marking which values are required.
 */
package com.mineza.gamma.module.aim.core.llm.model;

import com.mineza.gamma.module.aim.core.deployable.model.PlanDetailsCommand;
import com.mineza.gamma.module.aim.core.deployable.model.PlanRestrictions;
import com.mineza.gamma.module.aim.core.deployable.model.PlanValidation;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Fields common to creating any LLM proxy plan.
 */
public interface CreatePlanCommand extends PlanDetailsCommand {
    /**
     * NotBlank rejects null, empty and whitespace-only names when the command is validated.
     */
    @NotBlank
    String name();

    @Nullable String description();

    @Nullable List<String> characteristics();

    @NotNull
    PlanValidation validation();

    boolean commentRequired();

    @NotNull
    LlmProxyPlanSecurity security();

    /**
     * Restrictions of the plan; none by default.
     */
    default @Nullable PlanRestrictions restrictions() {
        // Returning null means the plan carries no restrictions; implementations override this to
        // supply some.
        return null;
    }
}
