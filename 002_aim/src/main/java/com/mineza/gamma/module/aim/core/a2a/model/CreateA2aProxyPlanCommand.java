/*
 * Plan fields the create and import pipeline reads from a front, added to the shared
 * PlanDetailsCommand contract. Name, security and validation are mandatory and carry
 * bean-validation constraints. Description, characteristics and restrictions default to null, so
 * implementations may leave them out.
 */
package com.mineza.gamma.module.aim.core.a2a.model;

import com.mineza.gamma.module.aim.core.deployable.model.PlanDetailsCommand;
import com.mineza.gamma.module.aim.core.deployable.model.PlanRestrictions;
import com.mineza.gamma.module.aim.core.deployable.model.PlanValidation;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import org.jspecify.annotations.Nullable;

public interface CreateA2aProxyPlanCommand extends PlanDetailsCommand {

    @NotBlank
    String name();

    @NotNull
    @Valid
    A2aProxyPlanSecurity security();

    default @Nullable String description() {
        return null;
    }

    default @Nullable List<String> characteristics() {
        return null;
    }

    @NotNull
    PlanValidation validation();

    boolean commentRequired();

    default @Nullable PlanRestrictions restrictions() {
        return null;
    }
}
