// Stand-in for the host's type: checks the paths an API would listen on against the other APIs.
package io.gravitee.apim.core.api.domain_service;

import io.gravitee.apim.core.api.model.Path;
import io.gravitee.apim.core.validation.Validator;
import java.util.List;

public interface VerifyApiPathDomainService {
    /** @param apiId the API the paths are for (its own paths do not clash), or null for a new API */
    record Input(String environmentId, String apiId, List<Path> paths) {}

    /** The input with sanitized paths, and a severe error for each reason the paths cannot be used. */
    Validator.Result<Input> validateAndSanitize(Input input);
}
