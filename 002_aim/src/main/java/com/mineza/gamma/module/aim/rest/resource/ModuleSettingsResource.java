/*
 * Serves the module's settings as JSON, returning only the feature set that the settings use case
 * yields.
 */
package com.mineza.gamma.module.aim.rest.resource;

import com.mineza.gamma.module.aim.core.settings.use_case.GetModuleSettingsUseCase;
import com.mineza.gamma.module.aim.rest.resource.dto.settings.ModuleSettingsResponse;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

/** REST endpoint exposing the module's settings. */
public class ModuleSettingsResource {

    /**
     * The use case is injected into the field after construction, so it is unset until the
     * container has filled it.
     */
    @Inject
    private GetModuleSettingsUseCase getModuleSettingsUseCase;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ModuleSettingsResponse get() {
        return new ModuleSettingsResponse(getModuleSettingsUseCase.execute().features());
    }
}
