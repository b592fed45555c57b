// Stand-in for the host's type: an API path that is malformed or already used by another API.
package io.gravitee.apim.core.api.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

public class InvalidPathsException extends ValidationDomainException {

    public InvalidPathsException(String message) {
        super(message);
    }
}
