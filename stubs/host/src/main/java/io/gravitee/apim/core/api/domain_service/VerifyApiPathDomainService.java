// Stand-in for the host's type: checks the paths an API would listen on against the other APIs.
package io.gravitee.apim.core.api.domain_service;

import io.gravitee.apim.core.api.model.Path;
import java.util.List;

public interface VerifyApiPathDomainService {
    /** @param severe the reasons the paths cannot be used, empty when they can */
    record Result(List<Path> value, List<String> severe) {}

    /** @param apiId the API the paths are for (its own paths do not clash), or null for a new API */
    record Input(String environmentId, String apiId, List<Path> paths) {}

    Result validateAndSanitize(Input input);
}
