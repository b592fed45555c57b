package com.mineza.gamma.module.aim.infra.service_provider.tool;

import com.mineza.gamma.module.aim.core.apim_api.port.service_provider.ImportableApiLookupPort;
import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.infra.service_provider.ApimApisInEnvironment;

import io.gravitee.apim.core.api.crud_service.ApiCrudService;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.impl.search.lucene.utils.LuceneTransformerUtils;
import io.gravitee.rest.api.service.v4.ApiAuthorizationService;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Decides whether the viewer may import an API of the environment: not found, forbidden, not
 * importable, or importable with its name.
 */
@Component
@AllArgsConstructor
public class ApimImportableApiLookupProvider implements ImportableApiLookupPort {

    // The API-type label value of a V4 HTTP proxy API.
    private static final String API_TYPE_V4_HTTP_PROXY = "V4_HTTP_PROXY";

    private final ApiCrudService apiCrudService;
    private final ApiAuthorizationService apiAuthorizationService;
    private final ApimApiOpenApiSpecLookup openApiSpecLookup;

    @Override
    public ApiLookup find(String organizationId, String environmentId, String apiId, User viewer) {
        // NOT_FOUND is returned before any permission check, so a missing API never costs a
        // permission lookup.
        var found = ApimApisInEnvironment.find(apiCrudService, environmentId, apiId);
        if (found.isEmpty()) {
            return ApiLookup.of(Status.NOT_FOUND);
        }
        var api = found.get();
        // Admins skip the per-user permission lookup.
        if (!viewer.isAdmin() && !manageable(organizationId, environmentId, viewer.id(), apiId)) {
            return ApiLookup.of(Status.FORBIDDEN);
        }
        // Only V4 HTTP proxy APIs that have an OpenAPI spec are importable; the type is
        // checked before the spec is looked up.
        if (API_TYPE_V4_HTTP_PROXY.equals(LuceneTransformerUtils.generateApiType(api))
            && openApiSpecLookup.hasOpenApiSpec(environmentId, apiId)
        ) {
            // The importable result carries the API name.
            return ApiLookup.importable(api.getName());
        }
        return ApiLookup.of(Status.NOT_IMPORTABLE);
    }

    // Whether the API is among those the user can manage.
    private boolean manageable(String organizationId, String environmentId, String userId, String apiId) {
        var executionContext = new ExecutionContext(organizationId, environmentId);
        // The full list of API ids the user can manage is fetched and searched for one id, so the
        // cost grows with the user's API count.
        var apiIds = apiAuthorizationService.findApiIdsByUserId(executionContext, userId, null, true);
        return apiIds.contains(apiId);
    }
}
