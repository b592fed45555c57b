/*
 * Declares the port for paged, environment-scoped A2A proxy searches, which receive the caller's
 * identity and admin flag alongside the filter criteria.
 */
package com.mineza.gamma.module.aim.core.a2a.port.service_provider;

import com.mineza.gamma.module.aim.core.a2a.model.A2aProxy;

import io.gravitee.common.data.domain.Page;
import io.gravitee.rest.api.service.common.ExecutionContext;

/**
 * Env-scoped paged search for A2A proxies.
 */
public interface A2aProxySearchPort {
    Page<A2aProxy> search(ExecutionContext executionContext, boolean isAdmin, String callerUserId, int page, int size, A2aProxySearchCriteria criteria);
}
