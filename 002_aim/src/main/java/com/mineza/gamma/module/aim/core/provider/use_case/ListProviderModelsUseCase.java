/*
 * Builds the model inventory for an environment by loading every Provider visible to the viewer
 * and passing their models to ProviderModelInventory for criteria matching and paging.
 */
package com.mineza.gamma.module.aim.core.provider.use_case;

import com.mineza.gamma.module.aim.core.provider.domain_service.ProviderModelInventory;
import com.mineza.gamma.module.aim.core.provider.model.Provider;
import com.mineza.gamma.module.aim.core.provider.model.ProviderModelEntry;
import com.mineza.gamma.module.aim.core.provider.model.ProviderViewer;
import com.mineza.gamma.module.aim.core.provider.port.repository.ProviderRepository;

import io.gravitee.apim.core.UseCase;

import java.util.List;

import lombok.RequiredArgsConstructor;

/** The environment-wide Provider Models inventory — every stored model across the visible Providers. */
@UseCase
@RequiredArgsConstructor
public class ListProviderModelsUseCase {

    private final ProviderRepository repository;

    public Output execute(Input input) {
        // This repository call is not paginated, so all visible providers are loaded at once. The
        // criteria and paging are applied in memory, and totalElements counts matches across all
        // providers, not just the returned page.
        final List<Provider> providers = repository.findAllByEnvironment(input.environmentId(), input.viewer());
        final ProviderModelInventory.Page page =
                ProviderModelInventory.list(providers, input.criteria(), input.page(), input.perPage());
        return new Output(page.content(), page.totalElements());
    }

    public record Input(
            String environmentId,
            ProviderViewer viewer,
            ProviderModelInventory.Criteria criteria,
            int page,
            int perPage) {}

    public record Output(List<ProviderModelEntry> models, long totalElements) {}
}
