/*
 * Extends the shared plan edit with a required, validated security setting for A2A proxy plans.
 */
package com.mineza.gamma.module.aim.core.a2a.model;

import com.mineza.gamma.module.aim.core.deployable.model.PlanEditCommand;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

public interface UpdateA2aProxyPlanCommand extends PlanEditCommand {

    @NotNull
    @Valid
    A2aProxyPlanSecurity security();
}
