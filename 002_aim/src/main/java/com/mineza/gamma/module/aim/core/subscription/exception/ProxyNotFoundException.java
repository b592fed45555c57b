/*
 * A not-found failure for a proxy, carrying the proxy id.
 */
package com.mineza.gamma.module.aim.core.subscription.exception;

import io.gravitee.apim.core.exception.NotFoundDomainException;

/** The proxy does not exist, or the caller may not see it. */
public class ProxyNotFoundException extends NotFoundDomainException {

    public ProxyNotFoundException(String proxyId) {
        super("Proxy [" + proxyId + "] cannot be found.", proxyId);
    }
}
