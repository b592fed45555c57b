// Stand-in for the host's type: a management-service "not found" error (404).
package io.gravitee.rest.api.service.exceptions;

public abstract class AbstractNotFoundException extends AbstractManagementException {

    protected AbstractNotFoundException() {}

    protected AbstractNotFoundException(String message) {
        super(message);
    }

    @Override
    public int getHttpStatusCode() {
        return 404;
    }
}
