/*
 * Answers whether a user can reach one API: it first asks the authorization service which of the
 * single given id is accessible to the user, and if that does not include it, it falls back to the
 * full set of API ids linked to the user and checks membership there.
 */
package com.mineza.gamma.module.aim.infra.service_provider;

import com.mineza.gamma.module.aim.core.shared.port.service_provider.ApiAccessControlPort;

import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.v4.ApiAuthorizationService;

import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@RequiredArgsConstructor
@Component
public class ApiAuthorizationServiceProvider implements ApiAccessControlPort {

    private final ApiAuthorizationService apiAuthorizationService;

    @Override
    public boolean isApiAccessible(ExecutionContext executionContext, String userId, String apiId) {
        var accessible = apiAuthorizationService.findAccessibleApiIdsForUser(executionContext, userId, Set.of(apiId));
        if (accessible.contains(apiId)) {
            return true;
        }
        // The fallback loads every API id for the user rather than just the one asked about, so it
        // costs more than the first check; it only runs when that check fails.
        return apiAuthorizationService.findApiIdsByUserId(executionContext, userId, null, true).contains(apiId);
    }
}
