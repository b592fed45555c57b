/*
 * Lists one page of catalog models. It packs the optional query, source kind, source id and
 * provider filters, plus the sort order, into a ModelListCriteria and returns the repository's
 * page unchanged.
 */
package com.mineza.gamma.module.aim.core.model.use_case;

import com.mineza.gamma.module.aim.core.model.model.ModelListCriteria;
import com.mineza.gamma.module.aim.core.model.port.repository.ModelRepository;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

@UseCase
@AllArgsConstructor
public class ListModelUseCase {
    private final ModelRepository modelRepository;

    public record Input(
        String environmentId,
        @Nullable String query,
        @Nullable String sourceKind,
        @Nullable String sourceId,
        @Nullable String provider,
        ModelListCriteria.Order order,
        int page,
        int perPage
    ) {}

    public record Output(ModelRepository.ModelPage page) {}

    public Output execute(Input input) {
        ModelRepository.ModelPage page = modelRepository.list(
            input.environmentId(),
            new ModelListCriteria(input.query(), input.sourceKind(), input.sourceId(), input.provider(), input.order()),
            input.page(),
            input.perPage()
        );
        return new Output(page);
    }
}
