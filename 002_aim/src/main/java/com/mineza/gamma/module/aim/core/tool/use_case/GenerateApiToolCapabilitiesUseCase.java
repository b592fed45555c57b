/*
 * Wraps ApiToolCapabilitiesProviderPort in a use case: execute unpacks the Input record, passes
 * its context and API ids to the port's generate call, and returns the resulting list unchanged
 * inside Output.
 */
package com.mineza.gamma.module.aim.core.tool.use_case;

import com.mineza.gamma.module.aim.core.tool.model.ApiToolCapabilities;
import com.mineza.gamma.module.aim.core.tool.port.service_provider.ApiToolCapabilitiesProviderPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

import lombok.RequiredArgsConstructor;

@UseCase
@RequiredArgsConstructor
public class GenerateApiToolCapabilitiesUseCase {

    private final ApiToolCapabilitiesProviderPort provider;

    public Output execute(Input input) {
        // No filtering, ordering or checking of ids happens here, so the port alone decides which
        // requested APIs appear in the result.
        return new Output(provider.generate(input.executionContext(), input.apiIds()));
    }

    public record Input(ExecutionContext executionContext, List<String> apiIds) {}

    public record Output(List<ApiToolCapabilities> capabilities) {}
}
