/*
 * Reads one knowledge entry by id within an environment and returns it unchanged, or throws
 * KnowledgeNotFoundException when none matches.
 */
package com.mineza.gamma.module.aim.core.knowledge.use_case;

import com.mineza.gamma.module.aim.core.knowledge.exception.KnowledgeNotFoundException;
import com.mineza.gamma.module.aim.core.knowledge.model.Knowledge;
import com.mineza.gamma.module.aim.core.knowledge.port.repository.KnowledgeRepository;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class GetKnowledgeUseCase {

    private final KnowledgeRepository knowledgeRepository;

    public Output execute(Input input) {
        // An empty Optional becomes the not-found exception carrying the requested id, so callers
        // never receive a null entry.
        Knowledge knowledge = knowledgeRepository
            .findById(input.environmentId(), input.id())
            .orElseThrow(() -> new KnowledgeNotFoundException(input.id()));

        return new Output(knowledge);
    }

    public record Input(String environmentId, String id) {}

    public record Output(Knowledge knowledge) {}
}
