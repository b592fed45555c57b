/*
 * Looks up one source by environment and id, throwing SourceNotFoundException when none is found.
 */
package com.mineza.gamma.module.aim.core.source.use_case;

import com.mineza.gamma.module.aim.core.source.exception.SourceNotFoundException;
import com.mineza.gamma.module.aim.core.source.model.Source;
import com.mineza.gamma.module.aim.core.source.port.repository.SourceRepository;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class GetSourceUseCase {

    private final SourceRepository sourceRepository;

    public Output execute(Input input) {
        // The lookup is scoped to the environment, so an id that exists only in another
        // environment is also reported as not found.
        var source = sourceRepository.findById(input.environmentId(), input.id()).orElseThrow(() -> new SourceNotFoundException(input.id()));
        return new Output(source);
    }

    public record Input(String environmentId, String id) {}

    public record Output(Source source) {}
}
