/*
 * Wraps ApiToolSourceProviderPort in a use case: execute forwards every Input field, in the port's
 * parameter order, to search and hands back the resulting page inside Output without touching it.
 */
package com.mineza.gamma.module.aim.core.tool.use_case;

import com.mineza.gamma.module.aim.core.tool.model.ApiToolSource;
import com.mineza.gamma.module.aim.core.tool.port.service_provider.ApiToolSourceProviderPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.common.data.domain.Page;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

@UseCase
@RequiredArgsConstructor
public class ListApiToolSourcesUseCase {

    private final ApiToolSourceProviderPort provider;

    public Output execute(Input input) {
        // Arguments are positional, so any change to the port's parameter order must be mirrored
        // here; page bounds and size limits are left entirely to the port.
        return new Output(
                provider.search(
                        input.executionContext(),
                        input.userId(),
                        input.isAdmin(),
                        input.query(),
                        input.page(),
                        input.perPage()
                )
        );
    }

    /**
     * query may be null, for example when no search text is given; executionContext and userId are
     * expected to be non-null under the package's null-marking.
     */
    public record Input(
            ExecutionContext executionContext,
            String userId,
            boolean isAdmin,
            @Nullable String query,
            int page,
            int perPage
    ) {}

    public record Output(Page<ApiToolSource> sources) {}
}
