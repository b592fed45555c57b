/*
 * Answers MCP access questions with ApiAuthorizationService.findApiIdsByUserId, passing null as
 * the third argument in both methods.
 */
package com.mineza.gamma.module.aim.infra.service_provider;

import com.mineza.gamma.module.aim.core.mcp.port.service_provider.McpApiAccessControlPort;

import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.v4.ApiAuthorizationService;

import java.util.Set;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class McpApiAuthorizationServiceProvider implements McpApiAccessControlPort {

    private final ApiAuthorizationService apiAuthorizationService;

    @Override
    public Set<String> findAccessibleApiIds(ExecutionContext executionContext, String userId) {
        // False as the last flag gives the ids the user can access.
        return apiAuthorizationService.findApiIdsByUserId(executionContext, userId, null, false);
    }

    @Override
    public Set<String> findManageableApiIds(ExecutionContext executionContext, String userId) {
        // True as the last flag gives the ids the user can manage.
        return apiAuthorizationService.findApiIdsByUserId(executionContext, userId, null, true);
    }
}
