/*
 * Reports a disallowed domain through the not-found base, with the message "Domain not found." and
 * the domain id.
 */
package com.mineza.gamma.module.aim.core.identity.exception;

import io.gravitee.apim.core.exception.NotFoundDomainException;

    public class AmDomainNotAllowedException extends NotFoundDomainException {

        public AmDomainNotAllowedException(String domainId) {
            super("Domain not found.", domainId);
        }
    }
