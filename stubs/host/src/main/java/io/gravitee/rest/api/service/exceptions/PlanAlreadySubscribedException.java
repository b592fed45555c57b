// Stand-in for the host's type: a management-service error (HTTP 400).
package io.gravitee.rest.api.service.exceptions;

public class PlanAlreadySubscribedException extends AbstractManagementException {

    public PlanAlreadySubscribedException(String message) {
        super(message);
    }

    public PlanAlreadySubscribedException(String message, Throwable cause) {
        super(message, cause);
    }

    @Override
    public int getHttpStatusCode() {
        return 400;
    }
}
