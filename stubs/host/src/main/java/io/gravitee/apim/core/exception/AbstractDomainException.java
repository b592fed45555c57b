// Stand-in for the host's type: a domain exception the host server maps to an HTTP error.
package io.gravitee.apim.core.exception;

public abstract class AbstractDomainException extends RuntimeException {

    private final String id;

    public AbstractDomainException(String message) {
        super(message);
        this.id = null;
    }

    public AbstractDomainException(String message, String id) {
        super(message);
        this.id = id;
    }

    public AbstractDomainException(String message, Throwable cause) {
        super(message, cause);
        this.id = null;
    }

    public String getId() {
        return id;
    }
}
