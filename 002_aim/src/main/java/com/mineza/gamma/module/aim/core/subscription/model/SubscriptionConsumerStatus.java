/*
 * The three consumer states a subscription can report.
 */
package com.mineza.gamma.module.aim.core.subscription.model;

public enum SubscriptionConsumerStatus {
    STARTED,
    STOPPED,
    FAILURE,
}
