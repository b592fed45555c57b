/*
 * New position of a plan, which must be present and at least 1, so 0 fails.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

public record ReorderPlanRequest(@NotNull @Min(1) Integer order) {}
