package com.mineza.gamma.authorization.core.scim.exception;

import io.gravitee.apim.core.exception.TechnicalDomainException;

import org.jspecify.annotations.Nullable;

/**
 * A read of the external directory that failed, optionally carrying the HTTP status it answered
 * with.
 */
public class ScimDirectoryException extends TechnicalDomainException {

    /**
     * Boxed so that null can mean no status was received. The two shorter constructors always
     * leave it null.
     */
    private final @Nullable Integer status;

    public ScimDirectoryException(String message) {
        this(message, null, null);
    }

    public ScimDirectoryException(String message, @Nullable Throwable cause) {
        this(message, null, cause);
    }

    public ScimDirectoryException(String message, @Nullable Integer status, @Nullable Throwable cause) {
        // The cause may be null, as both subclasses pass it.
        super(message, cause);
        this.status = status;
    }

    /** The HTTP status the directory answered with, or {@code null} when none was given. */
    public @Nullable Integer status() {
        return status;
    }
}
