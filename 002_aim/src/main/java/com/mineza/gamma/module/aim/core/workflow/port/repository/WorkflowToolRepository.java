/*
 * Persistence port for workflow tools. Every lookup, listing and delete takes an environment id.
 * Listing is paged and yields a Page of tools plus a total count. Auth-profile queries return
 * either a yes/no answer or the lightweight ReferencingTool projection.
 */
package com.mineza.gamma.module.aim.core.workflow.port.repository;

import com.mineza.gamma.module.aim.core.workflow.model.WorkflowTool;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

public interface WorkflowToolRepository {
    /**
     * Lightweight projection of a workflow tool referencing an auth profile.
     */
    record ReferencingTool(UUID id, String name, @Nullable UUID publishedMcpToolId) {}

    WorkflowTool save(WorkflowTool tool);
    Optional<WorkflowTool> findById(String environmentId, UUID id);
    Page findByEnvironment(String environmentId, int page, int perPage);
    boolean existsByAuthProfileId(String environmentId, UUID authProfileId);
    List<ReferencingTool> findByAuthProfileId(String environmentId, UUID authProfileId);
    void deleteById(String environmentId, UUID id);

    record Page(List<WorkflowTool> content, long totalElements) {}
}
