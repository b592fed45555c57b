package com.mineza.gamma.module.aim.core.a2a.port.service_provider;

import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.Set;

/**
 * Computes which API IDs a given user has access to.
 */
public interface A2aApiAccessControlPort {
    Set<String> findAccessibleApiIds(ExecutionContext executionContext, String userId);
}
