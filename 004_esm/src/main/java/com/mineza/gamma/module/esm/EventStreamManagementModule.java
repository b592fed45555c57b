/*
 * Declares the Event Stream Management module to the Gamma plugin API by answering restResource()
 * with the EsmRootResource class.
 */
package com.mineza.gamma.module.esm;

import com.mineza.gamma.module.esm.rest.resource.EsmRootResource;

import io.gravitee.apim.plugin.gamma.api.GammaModule;

/**
 * Gamma module declaration for Event Stream Management.
 */
public class EventStreamManagementModule implements GammaModule {

    @Override
    public Class<?> restResource() {
        return EsmRootResource.class;
    }

}
