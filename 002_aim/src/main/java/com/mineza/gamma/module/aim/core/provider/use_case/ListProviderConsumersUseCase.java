/*
 * Answers which consumers use a Provider: it first confirms the provider exists and is visible,
 * then asks the consumers port for both the regular and the deployed-only consumers.
 */
package com.mineza.gamma.module.aim.core.provider.use_case;

import com.mineza.gamma.module.aim.core.provider.exception.ProviderNotFoundException;
import com.mineza.gamma.module.aim.core.provider.model.Provider;
import com.mineza.gamma.module.aim.core.provider.model.ProviderConsumer;
import com.mineza.gamma.module.aim.core.provider.model.ProviderDeployedConsumer;
import com.mineza.gamma.module.aim.core.provider.model.ProviderViewer;
import com.mineza.gamma.module.aim.core.provider.port.repository.ProviderRepository;
import com.mineza.gamma.module.aim.core.provider.port.service_provider.ProviderConsumersPort;

import io.gravitee.apim.core.UseCase;

import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

/**
 * Lists the consumers of a visible Provider — the "who uses this Provider?" view — together with
 * its deployed-only consumers.
 */
@UseCase
@RequiredArgsConstructor
public class ListProviderConsumersUseCase {

    private final ProviderRepository repository;
    private final ProviderConsumersPort consumers;

    /**
     * The visibility check guards both port queries, so a hidden provider yields not-found rather
     * than its consumer list. Both queries use the stored provider id. With the port's default
     * implementation, deployedOnly is an empty list.
     */
    public Output execute(Input input) {
        final Provider provider = repository
                .findById(input.environmentId(), input.providerId())
                .filter(p -> p.isVisibleTo(input.viewer()))
                .orElseThrow(() -> new ProviderNotFoundException(input.providerId()));
        return new Output(
                consumers.consumersOf(input.environmentId(), provider.id()),
                consumers.deployedOnlyConsumersOf(input.environmentId(), provider.id()));
    }

    public record Input(String environmentId, ProviderViewer viewer, UUID providerId) {}

    public record Output(List<ProviderConsumer> consumers, List<ProviderDeployedConsumer> deployedOnly) {}
}
