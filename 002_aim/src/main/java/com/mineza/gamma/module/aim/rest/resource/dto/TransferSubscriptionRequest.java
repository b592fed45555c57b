/*
 * The request body serves as the core transfer command, and validation requires planId.
 */
package com.mineza.gamma.module.aim.rest.resource.dto;

import com.mineza.gamma.module.aim.core.subscription.model.TransferSubscriptionCommand;

import jakarta.validation.constraints.NotNull;

public record TransferSubscriptionRequest(@NotNull String planId) implements TransferSubscriptionCommand {}
