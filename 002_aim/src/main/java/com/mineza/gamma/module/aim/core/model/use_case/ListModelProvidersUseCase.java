/*
 * Returns the provider values the repository reports for an environment's catalog models, with no
 * filtering or paging applied here.
 */
package com.mineza.gamma.module.aim.core.model.use_case;

import com.mineza.gamma.module.aim.core.model.port.repository.ModelRepository;

import io.gravitee.apim.core.UseCase;

import java.util.List;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class ListModelProvidersUseCase {
    private final ModelRepository modelRepository;

    public record Input(String environmentId) {}

    public record Output(List<String> providers) {}

    public Output execute(Input input) {
        return new Output(modelRepository.providers(input.environmentId()));
    }
}
