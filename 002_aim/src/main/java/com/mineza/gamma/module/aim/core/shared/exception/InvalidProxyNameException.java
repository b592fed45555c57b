package com.mineza.gamma.module.aim.core.shared.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

import org.jspecify.annotations.Nullable;

/**
 * Thrown when a name yields no usable identifier. Extending {@link ValidationDomainException} reports it as a
 * validation failure.
 */
public class InvalidProxyNameException extends ValidationDomainException {

    /**
     * The name is quoted as given, so a null name shows in the message as 'null'.
     */
    public InvalidProxyNameException(String typeToken, @Nullable String name) {
        super("'%s' cannot name a %s: it holds no character an identifier can be built from.".formatted(name, typeToken));
    }
}
