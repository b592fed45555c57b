// Stand-in for the host's type: a domain exception the host server maps to an HTTP error.
package io.gravitee.apim.core.exception;

public class TechnicalDomainException extends AbstractDomainException {

    public TechnicalDomainException(String message) {
        super(message);
    }

    public TechnicalDomainException(String message, String id) {
        super(message, id);
    }

    public TechnicalDomainException(String message, Throwable cause) {
        super(message, cause);
    }
}
