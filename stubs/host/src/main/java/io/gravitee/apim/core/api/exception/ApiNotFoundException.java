// Stand-in for the host's type: the API asked for does not exist.
package io.gravitee.apim.core.api.exception;

import io.gravitee.apim.core.exception.NotFoundDomainException;

public class ApiNotFoundException extends NotFoundDomainException {

    public ApiNotFoundException(String apiId) {
        super("Api not found.", apiId);
    }
}
