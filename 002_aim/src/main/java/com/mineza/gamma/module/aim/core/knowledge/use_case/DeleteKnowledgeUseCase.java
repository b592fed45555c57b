/*
 * Deletes a knowledge entry after confirming it exists in the given environment, throwing
 * KnowledgeNotFoundException otherwise.
 */
package com.mineza.gamma.module.aim.core.knowledge.use_case;

import com.mineza.gamma.module.aim.core.knowledge.exception.KnowledgeNotFoundException;
import com.mineza.gamma.module.aim.core.knowledge.model.Knowledge;
import com.mineza.gamma.module.aim.core.knowledge.port.repository.KnowledgeRepository;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class DeleteKnowledgeUseCase {

    private final KnowledgeRepository knowledgeRepository;

    public void execute(Input input) {
        Knowledge existing = knowledgeRepository
            .findById(input.environmentId(), input.id())
            .orElseThrow(() -> new KnowledgeNotFoundException(input.id()));

        // deleteById takes no environment, so the scoped findById above is the only environment
        // check; its boolean result is not used.
        knowledgeRepository.deleteById(existing.id());
    }

    public record Input(String environmentId, String id) {}
}
