/*
 * Answers which API ids a user may access by handing the execution context and user id to the APIM
 * API authorization service.
 */
package com.mineza.gamma.module.aim.infra.service_provider;

import com.mineza.gamma.module.aim.core.a2a.port.service_provider.A2aApiAccessControlPort;

import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.v4.ApiAuthorizationService;

import java.util.Set;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class A2aApiAuthorizationServiceProvider implements A2aApiAccessControlPort {

    private final ApiAuthorizationService apiAuthorizationService;

    @Override
    public Set<String> findAccessibleApiIds(ExecutionContext executionContext, String userId) {
        // The null and true arguments are passed through as they stand, and the returned set is
        // not filtered further here.
        return apiAuthorizationService.findApiIdsByUserId(executionContext, userId, null, true);
    }
}
