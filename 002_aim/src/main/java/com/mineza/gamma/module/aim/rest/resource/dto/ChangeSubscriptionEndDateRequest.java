/*
 * Acts directly as the core change-end-date command; bean validation rejects a body that has no
 * endingAt value.
 */
package com.mineza.gamma.module.aim.rest.resource.dto;

import com.mineza.gamma.module.aim.core.subscription.model.ChangeSubscriptionEndDateCommand;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;

public record ChangeSubscriptionEndDateRequest(@NotNull Instant endingAt) implements ChangeSubscriptionEndDateCommand {
}
