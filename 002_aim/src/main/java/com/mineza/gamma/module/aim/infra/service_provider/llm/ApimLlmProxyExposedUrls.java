/*
 * Lists the exposed entrypoint URLs of an API, using the organization and environment from the
 * execution context, and returns each entrypoint's value as a string.
 */
package com.mineza.gamma.module.aim.infra.service_provider.llm;

import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmProxyExposedUrlsPort;

import io.gravitee.apim.core.api.model.ExposedEntrypoint;
import io.gravitee.apim.core.api.use_case.GetExposedEntrypointsUseCase;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ApimLlmProxyExposedUrls implements LlmProxyExposedUrlsPort {

    private static final Logger log = NodeLoggerFactory.getLogger(ApimLlmProxyExposedUrls.class);

    private final GetExposedEntrypointsUseCase getExposedEntrypointsUseCase;

    @Override
    public List<String> get(String apiId, ExecutionContext executionContext) {
        // Any runtime failure of the lookup is logged at warn level with its stack trace and
        // returns an empty list. Callers therefore cannot tell a failure from an API that has no
        // exposed entrypoints.
        try {
            return getExposedEntrypointsUseCase
                .execute(
                    new GetExposedEntrypointsUseCase.Input(
                        executionContext.getOrganizationId(),
                        executionContext.getEnvironmentId(),
                        apiId
                    )
                )
                .exposedEntrypoints()
                .stream()
                .map(ExposedEntrypoint::value)
                .toList();
        } catch (RuntimeException e) {
            log.warn("Could not resolve the exposed entrypoints of API {}", apiId, e);
            return List.of();
        }
    }
}
