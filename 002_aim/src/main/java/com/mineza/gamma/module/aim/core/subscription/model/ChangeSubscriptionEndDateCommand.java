/*
 * The input for changing when a subscription ends.
 */
package com.mineza.gamma.module.aim.core.subscription.model;

import java.time.Instant;

public interface ChangeSubscriptionEndDateCommand {
    Instant endingAt();
}
