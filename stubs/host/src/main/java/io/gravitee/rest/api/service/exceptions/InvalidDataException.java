// Stand-in for the host's type: a management-service error (HTTP 400).
package io.gravitee.rest.api.service.exceptions;

public class InvalidDataException extends AbstractManagementException {

    public InvalidDataException(String message) {
        super(message);
    }

    public InvalidDataException(String message, Throwable cause) {
        super(message, cause);
    }

    @Override
    public int getHttpStatusCode() {
        return 400;
    }
}
