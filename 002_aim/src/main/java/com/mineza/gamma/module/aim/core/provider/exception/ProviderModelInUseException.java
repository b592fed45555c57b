/*
 * Refuses to remove models that LLM proxies still use. Model names are joined with commas, and the
 * proxies are cited through ProxyNames.summarize.
 */
package com.mineza.gamma.module.aim.core.provider.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

import java.util.Collection;

/**
 * A model used by LLM proxies cannot be removed from its provider.
 */
public class ProviderModelInUseException extends ValidationDomainException {

    public ProviderModelInUseException(Collection<String> modelNames, Collection<String> proxyNames) {
        // With five proxies a to e, the citation reads "a, b, c and 2 more".
        super(
            "Model " +
            String.join(", ", modelNames) +
            " cannot be removed while LLM proxies use it: " +
            ProxyNames.summarize(proxyNames) +
            ". Remove it from those proxies first.",
            "provider.model.in_use"
        );
    }
}
