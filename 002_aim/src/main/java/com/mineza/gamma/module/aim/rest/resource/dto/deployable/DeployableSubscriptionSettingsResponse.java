/*
 * Exposes a single subscription setting flag, allowMultiJwtOauth2Subscriptions, copied straight
 * from the core settings model.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import com.mineza.gamma.module.aim.core.deployable.model.DeployableSubscriptionSettings;

public record DeployableSubscriptionSettingsResponse(boolean allowMultiJwtOauth2Subscriptions) {

    public static DeployableSubscriptionSettingsResponse from(DeployableSubscriptionSettings s) {
        return new DeployableSubscriptionSettingsResponse(s.allowMultiJwtOauth2Subscriptions());
    }
}
