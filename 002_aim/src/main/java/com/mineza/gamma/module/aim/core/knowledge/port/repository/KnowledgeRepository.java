package com.mineza.gamma.module.aim.core.knowledge.port.repository;

import com.mineza.gamma.module.aim.core.knowledge.model.Knowledge;

import java.util.List;
import java.util.Optional;

public interface KnowledgeRepository {
    /**
     * Scoped by environment, so an id from another environment reads as absent.
     */
    Optional<Knowledge> findById(String environmentId, String id);
    Optional<Knowledge> findBySlug(String environmentId, String slug);

    /**
     * Lists a page of knowledge entries scoped to the environment, filtered by {@code query} and {@code type}.
     */
    KnowledgePage list(String environmentId, String query, String type, int page, int perPage);

    Knowledge save(Knowledge knowledge);
    /**
     * Takes only the id; callers confirm environment ownership through findById first.
     */
    boolean deleteById(String id);

    record KnowledgePage(List<Knowledge> content, int pageNumber, int pageElements, long totalElements) {}
}
