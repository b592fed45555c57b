/*
 * Reads the stored edge configuration of one environment through EdgeConfigurationRepository,
 * wrapping the repository's result in Output without changing it.
 */
package com.mineza.gamma.module.edge.core.use_case;

import com.mineza.gamma.module.edge.core.model.EdgeConfiguration;
import com.mineza.gamma.module.edge.core.port.repository.EdgeConfigurationRepository;

import io.gravitee.apim.core.UseCase;

import java.util.Optional;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class GetEdgeConfigurationUseCase {

    private final EdgeConfigurationRepository repository;

    public Output execute(final Input input) {
        // An environment with nothing stored gives an empty Optional, not an exception.
        return new Output(repository.findByEnv(input.envId()));
    }

    public record Input(String envId) {}

    public record Output(Optional<EdgeConfiguration> configuration) {}
}
