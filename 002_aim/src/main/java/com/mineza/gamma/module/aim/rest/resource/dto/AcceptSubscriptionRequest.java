/*
 * Carries the optional fields of a request to accept a subscription, and because the record
 * implements the core accept command, the service can use the request object directly as that
 * command.
 */
package com.mineza.gamma.module.aim.rest.resource.dto;

import com.mineza.gamma.module.aim.core.subscription.model.AcceptSubscriptionCommand;

import java.time.Instant;

import org.jspecify.annotations.Nullable;

public record AcceptSubscriptionRequest(
                                        @Nullable String reason,
                                        @Nullable String customApiKey,
                                        @Nullable Instant startingAt,
                                        @Nullable Instant endingAt) implements AcceptSubscriptionCommand {

    /**
     * Builds a request with every field null, so acceptance goes ahead with no reason, custom key
     * or dates.
     */
    public static AcceptSubscriptionRequest empty() {
        return new AcceptSubscriptionRequest(null, null, null, null);
    }
}
