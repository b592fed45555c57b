package com.mineza.gamma.module.aim.core.provider.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

import java.util.Collection;

/**
 * The slug is already the name of another provider in LLM proxies that use this one.
 */
public class ProviderSlugTakenOnLlmProxiesException extends ValidationDomainException {

    /**
     * The proxy names are capped by ProxyNames.summarize. The slug is echoed unquoted.
     */
    public ProviderSlugTakenOnLlmProxiesException(String slug, Collection<String> proxyNames) {
        super(
            "Slug " +
            slug +
            " is already the name of another provider in LLM proxies that use this one: " +
            ProxyNames.summarize(proxyNames) +
            ". Choose another slug.",
            "provider.slug.taken_on_llm_proxies"
        );
    }
}
