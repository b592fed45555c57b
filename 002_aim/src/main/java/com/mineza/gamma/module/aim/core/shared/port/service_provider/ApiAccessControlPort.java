/*
 * Answers whether a given user can access a given API in an execution context.
 */
package com.mineza.gamma.module.aim.core.shared.port.service_provider;

import io.gravitee.rest.api.service.common.ExecutionContext;

public interface ApiAccessControlPort {
    boolean isApiAccessible(ExecutionContext executionContext, String userId, String apiId);
}
