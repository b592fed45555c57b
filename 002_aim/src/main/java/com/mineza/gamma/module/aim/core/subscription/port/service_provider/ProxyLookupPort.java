package com.mineza.gamma.module.aim.core.subscription.port.service_provider;

import io.gravitee.rest.api.service.common.ExecutionContext;

/**
 * Read port telling whether a proxy is visible to the caller.
 */
public interface ProxyLookupPort {

    /**
     * Every proxy-scoped use case consults this through SubscriptionAccessGuards.ensureAccessible
     * before acting.
     */
    boolean isVisible(ExecutionContext executionContext, String callerUserId, boolean callerIsAdmin, String proxyId);
}
