package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import com.mineza.gamma.module.aim.core.deployable.model.DeployableSubscriptionSettings;

import jakarta.validation.constraints.NotNull;

/**
 * Request body for updating a deployable's subscription settings.
 *
 * @param allowMultiJwtOauth2Subscriptions whether several JWT / OAuth2 subscriptions may be made
 *                                         against the same deployable
 */
public record UpdateDeployableSubscriptionSettingsRequest(
        @NotNull Boolean allowMultiJwtOauth2Subscriptions
) {

    /** Convert the request payload into the settings value. */
    public DeployableSubscriptionSettings toSettings() {
        // The boxed Boolean lets bean validation reject a missing field instead of reading it as
        // false; this call assumes that check has already run.
        return new DeployableSubscriptionSettings(allowMultiJwtOauth2Subscriptions);
    }
}
