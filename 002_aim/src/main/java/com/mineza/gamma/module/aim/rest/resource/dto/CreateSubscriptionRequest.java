/*
 * Acts directly as the core create-subscription command, naming the application and the plan to
 * link; validation rejects a blank or missing id for either.
 */
package com.mineza.gamma.module.aim.rest.resource.dto;

import com.mineza.gamma.module.aim.core.subscription.model.CreateSubscriptionCommand;

import jakarta.validation.constraints.NotBlank;

public record CreateSubscriptionRequest(
                                        @NotBlank String applicationId,
                                        @NotBlank String planId) implements CreateSubscriptionCommand {
}
