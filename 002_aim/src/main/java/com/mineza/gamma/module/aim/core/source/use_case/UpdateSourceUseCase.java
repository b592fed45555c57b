/*
 * Updates a stored source in one environment by loading it, building a new record that keeps its
 * id, environment, organization and creation date, and saving it. The kind comes from the input,
 * the current time sits beside the kept creation date, and the definition is whatever the domain
 * service returns.
 */
package com.mineza.gamma.module.aim.core.source.use_case;

import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.core.source.domain_service.SourceDefinitionDomainService;
import com.mineza.gamma.module.aim.core.source.exception.SourceNotFoundException;
import com.mineza.gamma.module.aim.core.source.model.Source;
import com.mineza.gamma.module.aim.core.source.model.SourceDefinition;
import com.mineza.gamma.module.aim.core.source.port.repository.SourceRepository;

import io.gravitee.apim.core.UseCase;

import java.time.Instant;

import lombok.RequiredArgsConstructor;

@UseCase
@RequiredArgsConstructor
public class UpdateSourceUseCase {

    private final SourceRepository sourceRepository;
    private final SourceDefinitionDomainService definitions;

    public record Input(String environmentId, String organizationId, String id, String sourceKind, SourceDefinition definition, User viewer) {}

    public record Output(Source source) {}

    public Output execute(Input input) {
        // If the repository has no source for this environment id and source id,
        // SourceNotFoundException is thrown and nothing is saved.
        Source existing =
                sourceRepository.findById(input.environmentId(), input.id())
                        .orElseThrow(() -> new SourceNotFoundException(input.id()));

        // The definition check gets the input organization and environment, the stored and
        // incoming definitions and the viewer.
        Source updated =
                new Source(
                        existing.id(),
                        input.sourceKind(),
                        existing.environmentId(),
                        existing.organizationId(),
                        existing.creationDate(),
                        Instant.now(),
                        definitions.checked(input.organizationId(), input.environmentId(), existing.definition(), input.definition(), input.viewer())
                );
        // Returns what save gives back, not the locally built record.
        return new Output(sourceRepository.save(updated));
    }
}
