/*
 * The application and plan a new subscription joins.
 */
package com.mineza.gamma.module.aim.core.subscription.model;

public interface CreateSubscriptionCommand {
    String applicationId();

    String planId();
}
