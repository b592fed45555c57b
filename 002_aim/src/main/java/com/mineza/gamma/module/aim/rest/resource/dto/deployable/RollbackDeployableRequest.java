/*
 * Rollback request identifying the target event by a non-blank id.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import jakarta.validation.constraints.NotBlank;

public record RollbackDeployableRequest(@NotBlank String eventId) {}
