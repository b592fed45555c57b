/*
 * Returns one page of the environment's sources, optionally narrowed by kind, exactly as the
 * repository returns it.
 */
package com.mineza.gamma.module.aim.core.source.use_case;

import com.mineza.gamma.module.aim.core.source.port.repository.SourceRepository;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

@UseCase
@AllArgsConstructor
public class ListSourcesUseCase {

    private final SourceRepository sourceRepository;

    public Output execute(Input input) {
        return new Output(sourceRepository.findAll(input.environmentId(), input.sourceKind(), input.page(), input.perPage()));
    }

    /**
     * Page and perPage are passed through unchanged, with no bounds check here.
     */
    public record Input(String environmentId, @Nullable String sourceKind, int page, int perPage) {}

    public record Output(SourceRepository.SourcePage page) {}
}
