/*
 * The input for accepting a subscription. The reason, custom API key and start and end instants
 * are all optional.
 */
package com.mineza.gamma.module.aim.core.subscription.model;

import java.time.Instant;
import org.jspecify.annotations.Nullable;

public interface AcceptSubscriptionCommand {
    @Nullable String reason();

    @Nullable String customApiKey();

    @Nullable Instant startingAt();

    @Nullable Instant endingAt();
}
