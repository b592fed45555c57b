/*
 * Returns one page of the viewer's visible Providers in an environment, together with the total
 * match count.
 */
package com.mineza.gamma.module.aim.core.provider.use_case;

import com.mineza.gamma.module.aim.core.provider.model.Provider;
import com.mineza.gamma.module.aim.core.provider.model.ProviderViewer;
import com.mineza.gamma.module.aim.core.provider.port.repository.ProviderRepository;

import io.gravitee.apim.core.UseCase;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

/** Lists the environment's visible Providers, optionally filtered by a name query. */
@UseCase
@RequiredArgsConstructor
public class ListProvidersUseCase {

    private final ProviderRepository repository;

    /**
     * Visibility, the optional name query and paging are all handled by the repository, and a null
     * query means no name filter. The output only unpacks the repository page.
     */
    public Output execute(Input input) {
        final ProviderRepository.Page page =
                repository.findByEnvironment(input.environmentId(), input.viewer(), input.query(), input.page(), input.perPage());
        return new Output(page.content(), page.totalElements());
    }

    public record Input(
            String environmentId,
            ProviderViewer viewer,
            @Nullable String query,
            int page,
            int perPage) {}

    public record Output(List<Provider> providers, long totalElements) {}
}
