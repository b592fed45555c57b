/*
 * Deletes a catalog model only after confirming that it exists in the given environment and that
 * nothing still references it. Each failure raises its own exception and leaves the model stored.
 */
package com.mineza.gamma.module.aim.core.model.use_case;

import com.mineza.gamma.module.aim.core.model.exception.ModelInUseException;
import com.mineza.gamma.module.aim.core.model.exception.ModelNotFoundException;
import com.mineza.gamma.module.aim.core.model.model.Model;
import com.mineza.gamma.module.aim.core.model.port.repository.ModelRepository;
import com.mineza.gamma.module.aim.core.model.port.service_provider.ModelReferenceChecker;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class DeleteModelUseCase {
    private final ModelRepository modelRepository;
    private final ModelReferenceChecker referenceChecker;

    public record Input(String environmentId, String id) {}

    public void execute(Input input) {
        // The environment-scoped lookup runs first, so a missing model reports not found before
        // the reference check or the id-only delete is reached.
        Model existing = modelRepository
            .findById(input.environmentId(), input.id())
            .orElseThrow(() -> new ModelNotFoundException(input.id()));
        if (referenceChecker.isModelReferenced(input.environmentId(), existing.id())) {
            throw new ModelInUseException(existing.id());
        }
        modelRepository.deleteById(existing.id());
    }
}
