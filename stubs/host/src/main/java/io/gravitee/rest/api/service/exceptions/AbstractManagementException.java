// Stand-in for the host's type: a management-service error carrying its HTTP status.
package io.gravitee.rest.api.service.exceptions;

import java.util.Map;

public abstract class AbstractManagementException extends RuntimeException {

    protected AbstractManagementException() {}

    protected AbstractManagementException(String message) {
        super(message);
    }

    protected AbstractManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public abstract int getHttpStatusCode();

    public String getTechnicalCode() {
        return null;
    }

    public Map<String, String> getParameters() {
        return Map.of();
    }
}
