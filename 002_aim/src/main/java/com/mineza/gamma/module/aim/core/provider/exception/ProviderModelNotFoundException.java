/*
 * Not-found refusal for a model id. The id's string form is passed to the base class as the
 * detail, alongside the message.
 */
package com.mineza.gamma.module.aim.core.provider.exception;

import io.gravitee.apim.core.exception.NotFoundDomainException;

import java.util.UUID;

public class ProviderModelNotFoundException extends NotFoundDomainException {

    public ProviderModelNotFoundException(UUID modelId) {
        super("Model [" + modelId + "] not found", modelId.toString());
    }
}
