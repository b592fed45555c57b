package com.mineza.gamma.module.authz;

import com.mineza.gamma.authorization.rest.resource.AuthzRootResource;

import io.gravitee.apim.plugin.gamma.api.GammaModule;

/**
 * Module that exposes the authorization REST surface; this class registers
 * the root resource as the entry point.
 */
public class AuthorizationModule implements GammaModule {

    @Override
    public Class<?> restResource() {
        // Only the resource class is returned; no instance is created here.
        return AuthzRootResource.class;
    }
}
