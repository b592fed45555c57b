// Stand-in for the host's type: a reference has exactly one primary owner, which is not given or taken this way (400).
package io.gravitee.rest.api.service.exceptions;

import io.gravitee.rest.api.model.permissions.RoleScope;

public class SinglePrimaryOwnerException extends AbstractManagementException {

    private final RoleScope scope;

    public SinglePrimaryOwnerException(RoleScope scope) {
        super("Only one primary owner is allowed for a " + scope.name().toLowerCase() + ": use the ownership transfer");
        this.scope = scope;
    }

    @Override
    public int getHttpStatusCode() {
        return 400;
    }

    @Override
    public String getTechnicalCode() {
        return scope.name().toLowerCase() + ".primaryOwner.single";
    }
}
