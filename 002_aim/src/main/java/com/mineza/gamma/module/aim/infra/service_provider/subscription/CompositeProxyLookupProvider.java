/*
 * Combines several proxy visibility checks behind one port: a proxy counts as visible to the
 * caller as soon as any delegate lookup reports it, so each proxy kind can add its own check
 * without the callers changing.
 */
package com.mineza.gamma.module.aim.infra.service_provider.subscription;

import com.mineza.gamma.module.aim.core.subscription.port.service_provider.ProxyLookupPort;
import io.gravitee.rest.api.service.common.ExecutionContext;
import java.util.List;
import lombok.RequiredArgsConstructor;

/** A proxy is visible when any of the per-kind lookups sees it. */
@RequiredArgsConstructor
public class CompositeProxyLookupProvider implements ProxyLookupPort {

    private final List<ProxyLookupPort> lookups;

    @Override
    public boolean isVisible(ExecutionContext executionContext, String callerUserId, boolean callerIsAdmin, String proxyId) {
        // anyMatch stops at the first true, so later lookups are not called once one answers yes;
        // an empty list yields false for every proxy.
        return lookups.stream().anyMatch(lookup -> lookup.isVisible(executionContext, callerUserId, callerIsAdmin, proxyId));
    }
}
