package com.mineza.gamma.module.aim.core.source.domain_service;

import com.mineza.gamma.module.aim.core.apim_api.domain_service.ImportableApiDomainService;
import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.core.source.model.ApimApiSourceDef;
import com.mineza.gamma.module.aim.core.source.model.SourceDefinition;

import io.gravitee.apim.core.DomainService;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Domain rules for source definitions: APIM API references must resolve to an
 * API the viewer can import before the source is persisted or its reference changed.
 */
@DomainService
@AllArgsConstructor
public class SourceDefinitionDomainService {

    private final ImportableApiDomainService importableApis;

    /**
     * Validates {@code definition} against its stored counterpart ({@code null} on
     * create) and returns it with trusted fields re-resolved.
     */
    public SourceDefinition checked(
        String organizationId,
        String environmentId,
        @Nullable SourceDefinition stored,
        SourceDefinition definition,
        User viewer
    ) {
        // Non-APIM definitions come back unchanged. An APIM definition always comes back as a new
        // instance with the submitted configuration.
        if (definition instanceof ApimApiSourceDef api) {
            // Same API as stored: keep the stored name. A changed reference resolves fresh instead.
            if (stored instanceof ApimApiSourceDef same && same.apiId().equals(api.apiId())) {
                // An unchanged apiId skips the importability check and keeps the stored name.
                return new ApimApiSourceDef(api.apiId(), same.apiName(), api.configuration());
            }
            // Runs on create (stored is null) and whenever the apiId changes, so the name always
            // comes from the server, never from the request.
            var apiName = importableApis.requireImportable(organizationId, environmentId, api.apiId(), viewer);
            return new ApimApiSourceDef(api.apiId(), apiName, api.configuration());
        }
        return definition;
    }
}
