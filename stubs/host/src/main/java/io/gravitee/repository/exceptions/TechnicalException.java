// Stand-in for the host's type: a repository failure.
package io.gravitee.repository.exceptions;

public class TechnicalException extends Exception {

    public TechnicalException(String message) {
        super(message);
    }

    public TechnicalException(String message, Throwable cause) {
        super(message, cause);
    }
}
