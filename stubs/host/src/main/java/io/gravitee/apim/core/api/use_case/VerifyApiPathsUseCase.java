// Stand-in for the host's type: checks the paths an API would listen on; throws InvalidPathsException when taken.
package io.gravitee.apim.core.api.use_case;

import io.gravitee.apim.core.api.model.Path;
import java.util.List;

public interface VerifyApiPathsUseCase {
    record Request(String apiId, List<Path> paths) {}

    record Response(List<Path> paths) {}

    Response execute(Request request);
}
