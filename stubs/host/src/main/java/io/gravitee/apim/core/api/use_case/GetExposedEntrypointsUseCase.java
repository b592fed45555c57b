// Stand-in for the host's type: the URLs the gateway exposes an API on.
package io.gravitee.apim.core.api.use_case;

import io.gravitee.apim.core.api.model.ExposedEntrypoint;
import java.util.List;

public interface GetExposedEntrypointsUseCase {
    record Input(String organizationId, String environmentId, String apiId) {}

    record Output(List<ExposedEntrypoint> exposedEntrypoints) {}

    Output execute(Input input);
}
