/*
 * Validation error for endpoint group names that is built only through static factories, one for
 * each rule a name can break. Each factory except blank puts the offending name in brackets in its
 * message.
 */
package com.mineza.gamma.module.aim.core.llm.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

/**
 * An endpoint group name is invalid: blank, containing ':', or already used by a provider, an endpoint group
 * or another LLM proxy.
 */
public class InvalidEndpointGroupNameException extends ValidationDomainException {

    /**
     * Private, so callers must pick the factory that matches the broken rule.
     */
    private InvalidEndpointGroupNameException(String message) {
        super(message);
    }

    public static InvalidEndpointGroupNameException blank() {
        return new InvalidEndpointGroupNameException("The endpoint group name is required");
    }

    public static InvalidEndpointGroupNameException containsSeparator(String name) {
        return new InvalidEndpointGroupNameException("The endpoint group name [" + name + "] cannot contain ':'");
    }

    /**
     * The message covers a clash with either a provider name or an endpoint group name.
     */
    public static InvalidEndpointGroupNameException alreadyUsedInApi(String name) {
        return new InvalidEndpointGroupNameException("The name [" + name + "] is used by another provider or endpoint group");
    }

    public static InvalidEndpointGroupNameException alreadyUsedByAnotherProxy(String name) {
        return new InvalidEndpointGroupNameException("The name [" + name + "] is already used by another LLM proxy");
    }
}
