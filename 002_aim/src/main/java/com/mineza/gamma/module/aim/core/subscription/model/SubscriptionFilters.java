package com.mineza.gamma.module.aim.core.subscription.model;

import java.util.Set;
import org.jspecify.annotations.Nullable;

/** Empty sets mean no filter on that field; the API key is matched exactly. */
public record SubscriptionFilters(Set<SubscriptionStatus> statuses, Set<String> planIds, Set<String> applicationIds, @Nullable String apiKey) {}
