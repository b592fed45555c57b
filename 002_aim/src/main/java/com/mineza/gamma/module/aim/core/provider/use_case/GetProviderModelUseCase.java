/*
 * Loads a visible Provider and returns the one model whose id, computed relative to that provider,
 * equals the requested model id, wrapped as an entry together with its provider.
 */
package com.mineza.gamma.module.aim.core.provider.use_case;

import com.mineza.gamma.module.aim.core.provider.exception.ProviderModelNotFoundException;
import com.mineza.gamma.module.aim.core.provider.exception.ProviderNotFoundException;
import com.mineza.gamma.module.aim.core.provider.model.Provider;
import com.mineza.gamma.module.aim.core.provider.model.ProviderModelEntry;
import com.mineza.gamma.module.aim.core.provider.model.ProviderViewer;
import com.mineza.gamma.module.aim.core.provider.port.repository.ProviderRepository;

import io.gravitee.apim.core.UseCase;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

/**
 * Reads one model declared on a visible Provider.
 */
@UseCase
@RequiredArgsConstructor
public class GetProviderModelUseCase {

    private final ProviderRepository repository;

    public Output execute(Input input) {
        final Provider provider = repository
                .findById(input.environmentId(), input.providerId())
                .filter(p -> p.isVisibleTo(input.viewer()))
                .orElseThrow(() -> new ProviderNotFoundException(input.providerId()));
        // Model ids are derived per provider through idIn, so a model id belonging to another
        // provider cannot match here. If several models matched, the first in list order would
        // win. A missing provider and a missing model raise different exceptions.
        return provider.models().stream()
                .filter(model -> model.idIn(provider.id()).equals(input.modelId()))
                .findFirst()
                .map(model -> new Output(ProviderModelEntry.of(provider, model)))
                .orElseThrow(() -> new ProviderModelNotFoundException(input.modelId()));
    }

    public record Input(
            String environmentId,
            ProviderViewer viewer,
            UUID providerId,
            UUID modelId) {}

    public record Output(ProviderModelEntry entry) {}
}
