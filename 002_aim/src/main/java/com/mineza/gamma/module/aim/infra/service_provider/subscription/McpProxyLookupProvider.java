/*
 * Answers the visibility port for MCP proxies by passing the caller and the proxy straight to the
 * MCP lookup service, which makes the decision itself.
 */
package com.mineza.gamma.module.aim.infra.service_provider.subscription;

import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.ProxyLookupPort;

import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.RequiredArgsConstructor;

/** An MCP proxy is visible when the MCP lookup says so for the caller. */
@RequiredArgsConstructor
public class McpProxyLookupProvider implements ProxyLookupPort {

    private final McpProxyLookupDomainService lookupService;

    @Override
    public boolean isVisible(ExecutionContext executionContext, String callerUserId, boolean callerIsAdmin, String proxyId) {
        // The service takes the admin flag before the user id, the reverse of this port's order,
        // so the two arguments are swapped in this call and must stay that way.
        return lookupService.isVisible(executionContext, callerIsAdmin, callerUserId, proxyId);
    }
}
