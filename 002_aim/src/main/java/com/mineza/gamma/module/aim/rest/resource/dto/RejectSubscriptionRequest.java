/*
 * The request body is itself the core reject command, and empty() builds one whose reason is null.
 */
package com.mineza.gamma.module.aim.rest.resource.dto;

import com.mineza.gamma.module.aim.core.subscription.model.RejectSubscriptionCommand;

import org.jspecify.annotations.Nullable;

public record RejectSubscriptionRequest(@Nullable String reason) implements RejectSubscriptionCommand {

    public static RejectSubscriptionRequest empty() {
        return new RejectSubscriptionRequest(null);
    }
}
