/*
 * General settings update, passed on as the command itself. name must not be blank, apiVersion and
 * description may be null, labels form an ordered list while categories form a set, and visibility
 * is required.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import com.mineza.gamma.module.aim.core.deployable.model.DeployableGeneral;
import com.mineza.gamma.module.aim.core.deployable.model.UpdateDeployableGeneralCommand;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public record UpdateDeployableGeneralRequest(
        @NotBlank String name,
        @Nullable String apiVersion,
        @Nullable String description,
        @NotNull List<String> labels,
        @NotNull Set<String> categories,
        @NotNull DeployableGeneral.Visibility visibility,
        boolean disableMembershipNotifications) implements UpdateDeployableGeneralCommand {}
