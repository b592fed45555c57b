/*
 * Applies a partial update to a stored workflow tool. Each null input field keeps the existing
 * value, so this use case cannot clear a description, a draft or any other field. The entity id is
 * always recomputed from the input id, the existing slug and the resulting name, then requalified
 * and validated. The published MCP tool id and creation time carry over through toBuilder, and
 * updatedAt is set from the clock.
 */
package com.mineza.gamma.module.aim.core.workflow.use_case;

import com.mineza.gamma.module.aim.core.shared.CatalogEntityId;
import com.mineza.gamma.module.aim.core.workflow.domain_service.WorkflowToolValidator;
import com.mineza.gamma.module.aim.core.workflow.exception.WorkflowToolNotFoundException;
import com.mineza.gamma.module.aim.core.workflow.model.WorkflowSourceAuth;
import com.mineza.gamma.module.aim.core.workflow.model.WorkflowTool;
import com.mineza.gamma.module.aim.core.workflow.model.WorkflowToolStatus;
import com.mineza.gamma.module.aim.core.workflow.port.repository.WorkflowToolRepository;

import io.gravitee.apim.core.UseCase;
import io.gravitee.apim.core.exception.ValidationDomainException;

import java.time.Clock;
import java.util.List;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

@UseCase
public class UpdateWorkflowToolUseCase {

    private final WorkflowToolRepository repository;
    private final Clock clock;

    public UpdateWorkflowToolUseCase(WorkflowToolRepository repository, Clock clock) {
        this.repository = repository;
        this.clock = clock;
    }

    public record Input(
            String environmentId,
            UUID id,
            @Nullable String name,
            @Nullable String description,
            @Nullable String entityId,
            @Nullable String draftArazzo,
            @Nullable String graphState,
            @Nullable List<WorkflowSourceAuth> sourceAuth,
            @Nullable WorkflowToolStatus status) {}

    public record Output(WorkflowTool tool) {}

    public Output execute(Input input) {
        WorkflowTool existing = repository.findById(input.environmentId(), input.id())
                .orElseThrow(() -> new WorkflowToolNotFoundException(input.id()));

        // A null name keeps the current name, but an explicit blank name is rejected; a given name
        // is trimmed.
        if (input.name() != null && input.name().isBlank()) {
            throw new ValidationDomainException("Workflow name cannot be blank");
        }

        String name = input.name() != null ? input.name().trim() : existing.name();
        // The existing slug is the entity id after the kind and its dot. workflow-tool has length
        // 13, so the cut starts at 14, and workflow-tool.order-sync gives order-sync. This expects
        // stored ids to carry that prefix.
        String slug = CatalogEntityId.slugForUpdate(
                CreateWorkflowToolUseCase.WORKFLOW_KIND,
                input.entityId(),
                existing.entityId() != null
                        ? existing.entityId().substring(CreateWorkflowToolUseCase.WORKFLOW_KIND.length() + 1)
                        : null,
                name);
        String entityId = CatalogEntityId.qualify(CreateWorkflowToolUseCase.WORKFLOW_KIND, slug);
        WorkflowToolValidator.validateEntityId(entityId);

        // The status is applied as given, with no transition check here, so any value, ARCHIVED
        // included, can be set.
        WorkflowTool updated = existing.toBuilder()
                .entityId(entityId)
                .name(name)
                .description(input.description() != null ? input.description() : existing.description())
                .status(input.status() != null ? input.status() : existing.status())
                .draftArazzo(input.draftArazzo() != null ? input.draftArazzo() : existing.draftArazzo())
                .graphState(input.graphState() != null ? input.graphState() : existing.graphState())
                .sourceAuth(input.sourceAuth() != null ? input.sourceAuth() : existing.sourceAuth())
                .updatedAt(clock.instant())
                .build();
        return new Output(repository.save(updated));
    }
}
