// Stand-in for the host's type: the caller lacks a permission (403).
package io.gravitee.rest.api.service.exceptions;

public class ForbiddenAccessException extends AbstractManagementException {

    public ForbiddenAccessException() {
        super("You do not have sufficient rights to access this resource");
    }

    @Override
    public int getHttpStatusCode() {
        return 403;
    }

    @Override
    public String getTechnicalCode() {
        return "user.forbidden";
    }
}
