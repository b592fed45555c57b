package com.mineza.gamma.module.aim.core.llm.model;

import com.mineza.gamma.module.aim.core.deployable.model.PlanEditCommand;

import jakarta.validation.constraints.NotNull;

/**
 * Update payload for an LLM plan. Extends the shared {@link PlanEditCommand}
 * with the LLM plan security.
 */
public interface UpdatePlanCommand extends PlanEditCommand {

    @NotNull
    LlmProxyPlanSecurity security();
}
