/*
 * The plan a subscription is moved to.
 */
package com.mineza.gamma.module.aim.core.subscription.model;

public interface TransferSubscriptionCommand {
    String planId();
}
