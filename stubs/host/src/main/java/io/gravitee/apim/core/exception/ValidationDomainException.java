// Stand-in for the host's type: a domain exception the host server maps to an HTTP error.
package io.gravitee.apim.core.exception;

public class ValidationDomainException extends AbstractDomainException {

    public ValidationDomainException(String message) {
        super(message);
    }

    public ValidationDomainException(String message, String id) {
        super(message, id);
    }

    public ValidationDomainException(String message, Throwable cause) {
        super(message, cause);
    }

    /** The technical code the exception was raised with, if any. */
    public String getTechnicalCode() {
        return getId();
    }

    public java.util.Map<String, String> getParameters() {
        return java.util.Map.of();
    }
}
