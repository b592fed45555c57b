// Stand-in for the host's type: a domain exception the host server maps to HTTP 409.
package io.gravitee.apim.core.exception;

public class ConflictDomainException extends AbstractDomainException {

    public ConflictDomainException(String message) {
        super(message);
    }

    public ConflictDomainException(String message, String id) {
        super(message, id);
    }

    /** The machine-readable code of the conflict, named by the subclasses that have one. */
    public String code() {
        return null;
    }
}
