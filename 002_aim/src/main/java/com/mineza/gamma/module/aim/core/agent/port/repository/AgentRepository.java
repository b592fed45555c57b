/*
 * Persistence port for agents. Lookups by id or slug and paged listing take an environment id, but
 * deleteById takes only the id, so callers resolve the agent within its environment first.
 */
package com.mineza.gamma.module.aim.core.agent.port.repository;

import com.mineza.gamma.module.aim.core.agent.model.Agent;

import java.util.List;
import java.util.Optional;

/**
 * Outbound port for {@link Agent} persistence.
 */
public interface AgentRepository {
    Optional<Agent> findById(String environmentId, String id);

    Optional<Agent> findBySlug(String environmentId, String slug);

    AgentPage list(String environmentId, String query, int page, int perPage);

    Agent save(Agent agent);

    boolean deleteById(String id);

    record AgentPage(List<Agent> content, int pageNumber, int pageElements, long totalElements) {}
}
