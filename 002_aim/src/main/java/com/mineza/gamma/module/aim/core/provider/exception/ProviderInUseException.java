package com.mineza.gamma.module.aim.core.provider.exception;

import io.gravitee.apim.core.exception.ConflictDomainException;

import java.util.Collection;
import java.util.UUID;

/**
 * A provider still has models consumed by a workspace or an LLM proxy.
 */
public class ProviderInUseException extends ConflictDomainException {

    /**
     * id.toString() is the conflict's second argument, so a null id throws here. Proxy names are
     * capped by ProxyNames.summarize.
     */
    public ProviderInUseException(UUID id, Collection<String> proxyNames) {
        super("Provider [" + id + "] still has models consumed by a workspace or an LLM proxy: " + ProxyNames.summarize(proxyNames), id.toString());
    }
}
