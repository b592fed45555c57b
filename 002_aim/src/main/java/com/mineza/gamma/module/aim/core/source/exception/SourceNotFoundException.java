/*
 * Not-found domain error for a catalog source, carrying the requested id.
 */
package com.mineza.gamma.module.aim.core.source.exception;

import io.gravitee.apim.core.exception.NotFoundDomainException;

public class SourceNotFoundException extends NotFoundDomainException {

    public SourceNotFoundException(String id) {
        super("Catalog source not found.", id);
    }
}
