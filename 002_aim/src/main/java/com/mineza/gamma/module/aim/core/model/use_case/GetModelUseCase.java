/*
 * Fetches one catalog model by id within an environment. An absent result becomes a
 * ModelNotFoundException carrying the requested id, so callers never receive an empty output.
 */
package com.mineza.gamma.module.aim.core.model.use_case;

import com.mineza.gamma.module.aim.core.model.exception.ModelNotFoundException;
import com.mineza.gamma.module.aim.core.model.model.Model;
import com.mineza.gamma.module.aim.core.model.port.repository.ModelRepository;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class GetModelUseCase {
    private final ModelRepository modelRepository;

    public record Input(String environmentId, String id) {}

    public record Output(Model model) {}

    public Output execute(Input input) {
        Model model = modelRepository
            .findById(input.environmentId(), input.id())
            .orElseThrow(() -> new ModelNotFoundException(input.id()));
        return new Output(model);
    }
}
