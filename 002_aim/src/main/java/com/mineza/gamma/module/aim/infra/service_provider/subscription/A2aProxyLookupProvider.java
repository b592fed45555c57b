/*
 * Answers the proxy lookup port's visibility question for A2A proxies by handing it to the A2A
 * lookup domain service.
 */
package com.mineza.gamma.module.aim.infra.service_provider.subscription;

import com.mineza.gamma.module.aim.core.a2a.domain_service.A2aProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.ProxyLookupPort;

import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.RequiredArgsConstructor;

/** An A2A proxy is visible when the A2A lookup says so for the caller. */
@RequiredArgsConstructor
public class A2aProxyLookupProvider implements ProxyLookupPort {

    private final A2aProxyLookupDomainService lookupService;

    @Override
    public boolean isVisible(ExecutionContext executionContext, String callerUserId, boolean callerIsAdmin, String proxyId) {
        // The domain service takes the admin flag before the user id, the reverse of this method's
        // parameter order.
        return lookupService.isVisible(executionContext, callerIsAdmin, callerUserId, proxyId);
    }
}
