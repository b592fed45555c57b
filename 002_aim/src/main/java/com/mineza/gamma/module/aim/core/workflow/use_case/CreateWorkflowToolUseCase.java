/*
 * Builds and stores a new workflow tool in DRAFT status from user input. The name is required. The
 * entity id is derived from an optional caller-supplied id or from the name, then qualified with
 * the workflow-tool kind and validated before the tool is built. A missing draft Arazzo or source
 * auth is filled with a default, and the repository's saved instance is returned.
 */
package com.mineza.gamma.module.aim.core.workflow.use_case;

import com.mineza.gamma.module.aim.core.shared.CatalogEntityId;
import com.mineza.gamma.module.aim.core.workflow.domain_service.WorkflowToolValidator;
import com.mineza.gamma.module.aim.core.workflow.model.WorkflowSourceAuth;
import com.mineza.gamma.module.aim.core.workflow.model.WorkflowTool;
import com.mineza.gamma.module.aim.core.workflow.model.WorkflowToolStatus;
import com.mineza.gamma.module.aim.core.workflow.port.repository.WorkflowToolRepository;

import io.gravitee.apim.core.UseCase;
import io.gravitee.apim.core.exception.ValidationDomainException;

import java.time.Clock;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

@UseCase
public class CreateWorkflowToolUseCase {

    /**
     * Kind used to qualify workflow entity ids. Update uses it to strip and requalify ids, and
     * publish removes it to derive the MCP tool slug.
     */
    public static final String WORKFLOW_KIND = "workflow-tool";
    /**
     * Starter document used when no draft is given: one workflow with one step pointing at a
     * placeholder operation id.
     */
    private static final String DEFAULT_ARAZZO = """
            arazzo: 1.1.0
            info:
              title: New workflow
              version: 0.1.0
            workflows:
              - workflowId: main
                steps:
                  - stepId: step1
                    operationId: example.operation
            """;

    private final WorkflowToolRepository repository;
    private final Clock clock;

    public CreateWorkflowToolUseCase(WorkflowToolRepository repository, Clock clock) {
        this.repository = repository;
        this.clock = clock;
    }

    public record Input(
            String environmentId,
            String name,
            @Nullable String description,
            @Nullable String entityId,
            @Nullable String draftArazzo,
            @Nullable String graphState,
            List<WorkflowSourceAuth> sourceAuth) {}

    public record Output(WorkflowTool tool) {}

    public Output execute(Input input) {
        // Null and whitespace-only names both fail here, before the clock or slug logic runs.
        if (input.name() == null || input.name().isBlank()) {
            throw new ValidationDomainException("Workflow name is required");
        }
        Instant now = clock.instant();
        String slug = CatalogEntityId.slugForCreate(WORKFLOW_KIND, input.entityId(), input.name());
        String entityId = CatalogEntityId.qualify(WORKFLOW_KIND, slug);
        WorkflowToolValidator.validateEntityId(entityId);

        // A new tool gets a random id, no published MCP tool id, and equal created and updated
        // times. A blank draft such as three spaces falls back to DEFAULT_ARAZZO, and a null auth
        // list becomes empty.
        WorkflowTool tool = new WorkflowTool(
                UUID.randomUUID(),
                input.environmentId(),
                entityId,
                input.name().trim(),
                input.description(),
                WorkflowToolStatus.DRAFT,
                input.draftArazzo() != null && !input.draftArazzo().isBlank()
                        ? input.draftArazzo()
                        : DEFAULT_ARAZZO,
                input.graphState(),
                input.sourceAuth() != null ? input.sourceAuth() : List.of(),
                null,
                now,
                now);
        return new Output(repository.save(tool));
    }
}
