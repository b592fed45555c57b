/*
 * The five lifecycle states a subscription can be in.
 */
package com.mineza.gamma.module.aim.core.subscription.model;

public enum SubscriptionStatus {
    PENDING,
    REJECTED,
    ACCEPTED,
    CLOSED,
    PAUSED,
}
