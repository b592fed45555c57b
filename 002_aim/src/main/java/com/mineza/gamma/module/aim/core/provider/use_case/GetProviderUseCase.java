/*
 * Fetches one Provider by id within an environment and returns it only if the viewer may see it.
 */
package com.mineza.gamma.module.aim.core.provider.use_case;

import com.mineza.gamma.module.aim.core.provider.exception.ProviderNotFoundException;
import com.mineza.gamma.module.aim.core.provider.model.Provider;
import com.mineza.gamma.module.aim.core.provider.model.ProviderViewer;
import com.mineza.gamma.module.aim.core.provider.port.repository.ProviderRepository;

import io.gravitee.apim.core.UseCase;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

/** Retrieves a visible Provider by id. */
@UseCase
@RequiredArgsConstructor
public class GetProviderUseCase {

    private final ProviderRepository repository;

    /**
     * Visibility is applied after the lookup, so a hidden provider surfaces as
     * ProviderNotFoundException exactly like an absent one.
     */
    public Output execute(Input input) {
        return new Output(repository
                .findById(input.environmentId(), input.providerId())
                .filter(p -> p.isVisibleTo(input.viewer()))
                .orElseThrow(() -> new ProviderNotFoundException(input.providerId())));
    }

    public record Input(String environmentId, ProviderViewer viewer, UUID providerId) {}

    public record Output(Provider provider) {}
}
