/*
 * A subscription together with the API keys attached to it.
 */
package com.mineza.gamma.module.aim.core.subscription.model;

import java.util.List;

public record SubscriptionDetail(Subscription subscription, List<ApiKey> apiKeys) {}
