/*
 * Loads the source from its environment and returns its model import candidates, with
 * already-imported ones flagged for Azure Foundry sources. An unknown source raises
 * SourceNotFoundException before any provider is called.
 */
package com.mineza.gamma.module.aim.core.source.use_case;

import com.mineza.gamma.module.aim.core.source.domain_service.ModelImportDomainService;
import com.mineza.gamma.module.aim.core.source.exception.SourceNotFoundException;
import com.mineza.gamma.module.aim.core.source.model.ModelImportCandidate;
import com.mineza.gamma.module.aim.core.source.port.repository.SourceRepository;

import io.gravitee.apim.core.UseCase;

import java.util.List;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

@UseCase
@AllArgsConstructor
public class ListModelImportCandidatesUseCase {

    private final SourceRepository sourceRepository;
    private final ModelImportDomainService modelImportDomainService;

    public Output execute(Input input) {
        var source = sourceRepository.findById(input.environmentId(), input.sourceId()).orElseThrow(() -> new SourceNotFoundException(input.sourceId()));
        return new Output(modelImportDomainService.listImportCandidates(source, input.azureToken()));
    }

    /**
     * azureToken may be null; only Azure Foundry sources use it, to list their deployments.
     */
    public record Input(String environmentId, String sourceId, @Nullable String azureToken) {}

    public record Output(List<ModelImportCandidate> candidates) {}
}
