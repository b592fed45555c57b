/*
 * Answers the visibility port for LLM proxies. It turns the caller's id and admin flag into a
 * domain user, asks the LLM lookup service to find the proxy for that user, and treats a found
 * proxy as visible.
 */
package com.mineza.gamma.module.aim.infra.service_provider.subscription;

import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.ProxyLookupPort;

import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.RequiredArgsConstructor;

/** An LLM proxy is visible when the LLM lookup finds it for the caller. */
@RequiredArgsConstructor
public class LlmProxyLookupProvider implements ProxyLookupPort {

    private final LlmProxyLookupDomainService lookupService;

    @Override
    public boolean isVisible(ExecutionContext executionContext, String callerUserId, boolean callerIsAdmin, String proxyId) {
        // The admin flag only picks the user variant, so the lookup service applies admin or
        // member rules to the same id.
        User user = callerIsAdmin ? new User.Admin(callerUserId) : new User.Member(callerUserId);
        // Visibility is reduced to presence: a found proxy means visible, an empty result means
        // hidden.
        return lookupService.findById(executionContext, user, proxyId).isPresent();
    }
}
