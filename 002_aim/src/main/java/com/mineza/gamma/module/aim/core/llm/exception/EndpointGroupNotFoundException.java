/*
 * Not-found domain error whose message names, in brackets, the endpoint group that could not be
 * found.
 */
package com.mineza.gamma.module.aim.core.llm.exception;

import io.gravitee.apim.core.exception.NotFoundDomainException;

public class EndpointGroupNotFoundException extends NotFoundDomainException {

    public EndpointGroupNotFoundException(String groupName) {
        super("Endpoint group [" + groupName + "] not found");
    }
}
