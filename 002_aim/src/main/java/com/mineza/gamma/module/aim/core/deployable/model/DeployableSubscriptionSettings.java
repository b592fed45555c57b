/*
 * Subscription settings: whether several JWT or OAuth2 subscriptions are allowed.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

public record DeployableSubscriptionSettings(boolean allowMultiJwtOauth2Subscriptions) {}
