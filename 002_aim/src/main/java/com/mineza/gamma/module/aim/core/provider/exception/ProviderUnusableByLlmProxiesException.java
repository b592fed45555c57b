/*
 * Composes a refusal from a provider name, a caller-supplied reason and the LLM proxies that use
 * the provider. It tells the user to detach the provider from those proxies first.
 */
package com.mineza.gamma.module.aim.core.provider.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

import java.util.Collection;

/**
 * A provider refused because of the given reason while LLM proxies use it.
 */
public class ProviderUnusableByLlmProxiesException extends ValidationDomainException {

    public ProviderUnusableByLlmProxiesException(String providerName, String reason, Collection<String> proxyNames) {
        // The reason is spliced between the name and ", and". For example, reason "is disabled"
        // gives "Provider p is disabled, and LLM proxies use it: …". Past three proxies, the count
        // of the rest is summarized.
        super(
            "Provider " +
            providerName +
            " " +
            reason +
            ", and LLM proxies use it: " +
            ProxyNames.summarize(proxyNames) +
            ". Remove it from those proxies first.",
            "provider.connection.unusable_by_llm_proxies"
        );
    }
}
