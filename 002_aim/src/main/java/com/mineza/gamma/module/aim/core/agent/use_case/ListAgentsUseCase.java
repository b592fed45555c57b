/*
 * Returns one page of agents straight from the repository, with no validation or adjustment of
 * page, perPage or the query.
 */
package com.mineza.gamma.module.aim.core.agent.use_case;

import com.mineza.gamma.module.aim.core.agent.port.repository.AgentRepository;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

@UseCase
@AllArgsConstructor
public class ListAgentsUseCase {

    private final AgentRepository agentRepository;

    public Output execute(Input input) {
        return new Output(agentRepository.list(input.environmentId(), input.query(), input.page(), input.perPage()));
    }

    /**
     * query may be null and is passed on unchanged.
     */
    public record Input(String environmentId, @Nullable String query, int page, int perPage) {}

    public record Output(AgentRepository.AgentPage page) {}
}
