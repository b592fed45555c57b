// Stand-in for the host's type: the API has no primary owner.
package io.gravitee.apim.core.membership.exception;

import io.gravitee.apim.core.exception.NotFoundDomainException;

public class ApiPrimaryOwnerNotFoundException extends NotFoundDomainException {

    public ApiPrimaryOwnerNotFoundException(String apiId) {
        super("Primary owner not found for API.", apiId);
    }
}
