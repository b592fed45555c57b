/*
 * Returns one page of knowledge entries for an environment by forwarding the query, type and
 * paging values unchanged to the repository.
 */
package com.mineza.gamma.module.aim.core.knowledge.use_case;

import com.mineza.gamma.module.aim.core.knowledge.port.repository.KnowledgeRepository;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

@UseCase
@AllArgsConstructor
public class ListKnowledgeUseCase {

    private final KnowledgeRepository knowledgeRepository;

    public Output execute(Input input) {
        // query and type may be null and page values are not checked here; how they are
        // interpreted is left to the repository.
        KnowledgeRepository.KnowledgePage page = knowledgeRepository.list(
            input.environmentId(),
            input.query(),
            input.type(),
            input.page(),
            input.perPage()
        );
        return new Output(page);
    }

    public record Input(String environmentId, @Nullable String query, @Nullable String type, int page, int perPage) {}

    public record Output(KnowledgeRepository.KnowledgePage page) {}
}
