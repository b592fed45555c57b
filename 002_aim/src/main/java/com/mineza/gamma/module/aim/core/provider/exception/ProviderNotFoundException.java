/*
 * Not-found refusal for a provider id. The id's string form is passed to the base class alongside
 * the message.
 */
package com.mineza.gamma.module.aim.core.provider.exception;

import io.gravitee.apim.core.exception.NotFoundDomainException;

import java.util.UUID;

public class ProviderNotFoundException extends NotFoundDomainException {

    public ProviderNotFoundException(UUID id) {
        super("Provider [" + id + "] not found", id.toString());
    }
}
