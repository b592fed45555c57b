/*
 * Loads the source from its environment and hands the chosen candidate ids to
 * ModelImportDomainService, returning its imported and skipped counts and items. An unknown source
 * fails with SourceNotFoundException before anything is imported.
 */
package com.mineza.gamma.module.aim.core.source.use_case;

import com.mineza.gamma.module.aim.core.source.domain_service.ModelImportDomainService;
import com.mineza.gamma.module.aim.core.source.exception.SourceNotFoundException;
import com.mineza.gamma.module.aim.core.source.model.ImportModelsResult;
import com.mineza.gamma.module.aim.core.source.port.repository.SourceRepository;

import io.gravitee.apim.core.UseCase;

import java.util.List;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

@UseCase
@AllArgsConstructor
public class ImportModelsUseCase {

    private final SourceRepository sourceRepository;
    private final ModelImportDomainService modelImportDomainService;

    public Output execute(Input input) {
        var source = sourceRepository.findById(input.environmentId(), input.sourceId()).orElseThrow(() -> new SourceNotFoundException(input.sourceId()));
        return new Output(modelImportDomainService.importModels(source, input.organizationId(), input.azureToken(), input.candidateIds()));
    }

    /**
     * azureToken may be null; only Azure Foundry sources pass it on, to list their deployments.
     */
    public record Input(String environmentId, String organizationId, String sourceId, List<String> candidateIds, @Nullable String azureToken) {}

    public record Output(ImportModelsResult result) {}
}
