// Stand-in for the host's type: a management-service error (HTTP 404).
package io.gravitee.rest.api.service.exceptions;

public class UserNotFoundException extends AbstractManagementException {

    public UserNotFoundException(String message) {
        super(message);
    }

    public UserNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    @Override
    public int getHttpStatusCode() {
        return 404;
    }
}
