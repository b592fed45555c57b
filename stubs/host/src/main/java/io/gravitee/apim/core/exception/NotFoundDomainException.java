// Stand-in for the host's type: a domain exception the host server maps to an HTTP error.
package io.gravitee.apim.core.exception;

public class NotFoundDomainException extends AbstractDomainException {

    public NotFoundDomainException(String message) {
        super(message);
    }

    public NotFoundDomainException(String message, String id) {
        super(message, id);
    }

    public NotFoundDomainException(String message, Throwable cause) {
        super(message, cause);
    }
}
