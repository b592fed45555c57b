/*
 * Deletes a source in an environment after confirming it exists and that no studio serves its
 * items. The items are removed before the source record.
 */
package com.mineza.gamma.module.aim.core.source.use_case;

import com.mineza.gamma.module.aim.core.source.exception.SourceInUseException;
import com.mineza.gamma.module.aim.core.source.exception.SourceNotFoundException;
import com.mineza.gamma.module.aim.core.source.port.repository.SourceRepository;
import com.mineza.gamma.module.aim.core.source.port.service_provider.SourceReferenceChecker;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class DeleteSourceUseCase {

    private final SourceRepository sourceRepository;
    private final SourceReferenceChecker referenceChecker;

    public void execute(Input input) {
        var existing = sourceRepository.findById(input.environmentId(), input.id()).orElseThrow(() -> new SourceNotFoundException(input.id()));

        // Checked before anything is deleted, so a refused deletion leaves the source and its
        // items untouched.
        var servingStudios = referenceChecker.findStudiosServingItemsOf(input.environmentId(), existing.id());
        if (!servingStudios.isEmpty()) {
            throw new SourceInUseException(existing.id(), servingStudios);
        }

        // Items go first, so the source record is removed only after the call that deletes its
        // items has returned.
        sourceRepository.deleteItemsBySourceId(existing.id());
        sourceRepository.deleteById(existing.id());
    }

    public record Input(String environmentId, String id) {}
}
