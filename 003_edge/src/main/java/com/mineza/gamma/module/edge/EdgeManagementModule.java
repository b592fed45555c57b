/*
 * Plugs the edge module into the gamma plugin by handing back EdgeRootResource as its REST
 * resource class.
 */
package com.mineza.gamma.module.edge;

import com.mineza.gamma.module.edge.rest.EdgeRootResource;

import io.gravitee.apim.plugin.gamma.api.GammaModule;

public class EdgeManagementModule implements GammaModule {
    @Override
    public Class<?> restResource() {
        return EdgeRootResource.class;
    }
}
