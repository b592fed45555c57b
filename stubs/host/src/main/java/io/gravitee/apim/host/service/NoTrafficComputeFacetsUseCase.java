// Stand-in for the host's gateway analytics: the host server runs no gateway, so every metric asked for has no bucket.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.analytics_engine.model.FacetsResponse;
import io.gravitee.apim.core.analytics_engine.use_case.ComputeFacetsUseCase;
import java.util.List;
import org.springframework.stereotype.Component;

@Component
public class NoTrafficComputeFacetsUseCase implements ComputeFacetsUseCase {

    @Override
    public Output execute(Input input) {
        return new Output(
            new FacetsResponse(input.request().metrics().stream().map(m -> new FacetsResponse.MetricFacetsResponse(m.name(), List.of())).toList())
        );
    }
}
