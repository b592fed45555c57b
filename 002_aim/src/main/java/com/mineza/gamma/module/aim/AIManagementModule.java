package com.mineza.gamma.module.aim;

import com.mineza.gamma.module.aim.rest.AimRootResource;

import io.gravitee.apim.plugin.gamma.api.GammaModule;

/**
 * AI Management module.
 *
 * <p>Contributes the REST surface rooted at {@link AimRootResource}.
 */
public class AIManagementModule implements GammaModule {
    /**
     * Every REST endpoint of this module is reached through this one root resource class.
     */
    @Override
    public Class<?> restResource() {
        return AimRootResource.class;
    }
}
