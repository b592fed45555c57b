/*
 * Fetches a remote agent card through the fetch domain service after checking the url and
 * defaulting the credentials.
 */
package com.mineza.gamma.module.aim.core.agent.use_case;

import com.mineza.gamma.module.aim.core.agent.domain_service.AgentCardFetchDomainService;
import com.mineza.gamma.module.aim.core.agent.exception.AgentCardFetchException;
import com.mineza.gamma.module.aim.core.agent.model.AgentCard;
import com.mineza.gamma.module.aim.core.agent.model.AgentCardAuth;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class FetchAgentCardUseCase {

    private final AgentCardFetchDomainService agentCardFetch;

    public Output execute(Input input) {
        // A null or blank url is rejected with agent.card.invalid_url before any fetch is
        // attempted.
        if (input.url() == null || input.url().isBlank()) {
            throw new AgentCardFetchException("agent.card.invalid_url", "Agent card url is required");
        }
        // A null auth becomes AgentCardAuth.NONE, so the domain service gets non-null credentials.
        AgentCardAuth auth = input.auth() == null ? AgentCardAuth.NONE : input.auth();
        AgentCard card = agentCardFetch.fetch(input.url(), auth);
        return new Output(card);
    }

    public record Input(String url, AgentCardAuth auth) {
        /**
         * Convenience constructor for anonymous fetches.
         */
        public Input(String url) {
            this(url, AgentCardAuth.NONE);
        }
    }

    public record Output(AgentCard card) {}
}
