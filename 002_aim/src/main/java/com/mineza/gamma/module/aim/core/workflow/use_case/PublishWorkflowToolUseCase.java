/*
 * Turns a stored workflow tool into a published MCP tool and marks the workflow tool ACTIVE. The
 * tool is loaded, archived tools and empty drafts are refused, and the draft Arazzo is validated.
 * The bundle is then assembled, the environment's workflow source resolved, and an MCP definition
 * built with an input schema taken from the draft. The previously published MCP tool is updated,
 * or a new one created. The workflow tool is saved with that MCP tool's id, and the proxies
 * referencing that id are returned so the caller can resave them.
 */
package com.mineza.gamma.module.aim.core.workflow.use_case;

import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.core.mcp_tool.domain_service.McpToolValidationDomainService;
import com.mineza.gamma.module.aim.core.mcp_tool.model.McpTool;
import com.mineza.gamma.module.aim.core.mcp_tool.model.McpToolDefinition;
import com.mineza.gamma.module.aim.core.mcp_tool.model.McpToolExtensions;
import com.mineza.gamma.module.aim.core.mcp_tool.port.repository.McpToolRepository;
import com.mineza.gamma.module.aim.core.mcp_tool.port.service_provider.ToolReferenceChecker;
import com.mineza.gamma.module.aim.core.shared.EntityIdSlug;
import com.mineza.gamma.module.aim.core.workflow.domain_service.LinearArazzoValidator;
import com.mineza.gamma.module.aim.core.workflow.domain_service.WorkflowDraftValidator;
import com.mineza.gamma.module.aim.core.workflow.domain_service.WorkflowMcpInputSchemaBuilder;
import com.mineza.gamma.module.aim.core.workflow.exception.WorkflowToolNotFoundException;
import com.mineza.gamma.module.aim.core.workflow.model.WorkflowTool;
import com.mineza.gamma.module.aim.core.workflow.model.WorkflowToolStatus;
import com.mineza.gamma.module.aim.core.workflow.port.repository.WorkflowToolRepository;
import com.mineza.gamma.module.aim.core.workflow.port.service_provider.AimWorkflowSourceWriter;
import com.mineza.gamma.module.aim.core.workflow.port.service_provider.WorkflowArazzoBundlePort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.apim.core.exception.ValidationDomainException;

import java.time.Clock;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

/**
 * Creates or updates the MCP tool ({@code aim.workflow} source) published from a workflow tool.
 *
 * <p>Refuses archived workflows and workflows without a draft Arazzo.
 */
@UseCase
@AllArgsConstructor
public class PublishWorkflowToolUseCase {

    /**
     * Metadata key written on the MCP tool in both branches, holding the workflow tool's UUID as a
     * string so the MCP tool points back to its workflow.
     */
    public static final String METADATA_WORKFLOW_TOOL_ID = "workflowToolId";

    private final WorkflowToolRepository workflowToolRepository;
    private final McpToolRepository mcpToolRepository;
    private final AimWorkflowSourceWriter aimWorkflowSourceWriter;
    private final McpToolValidationDomainService mcpToolValidation;
    private final WorkflowDraftValidator draftValidator;
    private final WorkflowMcpInputSchemaBuilder inputSchemaBuilder;
    private final WorkflowArazzoBundlePort bundlePort;
    private final ToolReferenceChecker referenceChecker;
    private final Clock clock;

    public record Input(
            String organizationId,
            String environmentId,
            UUID workflowToolId,
            User viewer) {}

    public record Output(WorkflowTool tool, List<ToolReferenceChecker.ToolReference> mustBeResavedIn) {
        public Output {
            // Null becomes an empty list and anything else goes through List.copyOf, so
            // mustBeResavedIn is never null and cannot be modified through Output.
            mustBeResavedIn = mustBeResavedIn == null ? List.of() : List.copyOf(mustBeResavedIn);
        }
    }

    public Output execute(Input input) {
        WorkflowTool existing = workflowToolRepository.findById(input.environmentId(), input.workflowToolId())
                .orElseThrow(() -> new WorkflowToolNotFoundException(input.workflowToolId()));

        if (existing.status() == WorkflowToolStatus.ARCHIVED) {
            throw new ValidationDomainException("Cannot publish an archived workflow tool");
        }
        if (existing.draftArazzo() == null || existing.draftArazzo().isBlank()) {
            throw new ValidationDomainException("Workflow draft Arazzo is required before publish");
        }

        // Archive status, blank draft and full validation are all checked before any save below,
        // so a rejected publish writes no MCP tool or workflow change.
        LinearArazzoValidator.ValidationResult validation = draftValidator.validate(
                input.organizationId(),
                input.environmentId(),
                input.viewer(),
                existing.draftArazzo());
        if (!validation.valid()) {
            // Each issue renders as its path, a colon and its message, and issues are joined by
            // semicolons. For example, paths a and b with messages x and y give Workflow Arazzo is
            // invalid: a: x; b: y.
            String issues = validation.issues().stream()
                    .map(i -> i.path() + ": " + i.message())
                    .collect(Collectors.joining("; "));
            throw new ValidationDomainException("Workflow Arazzo is invalid: " + issues);
        }

        // An exception from bundle assembly stops the publish here, before the source is resolved
        // and before either repository saves.
        bundlePort.assemble(input.organizationId(), input.environmentId(), existing.id());

        AimWorkflowSourceWriter.AimWorkflowSource workflowSource =
                aimWorkflowSourceWriter.resolveOrCreate(input.environmentId(), input.organizationId());

        Map<String, Object> inputSchema = inputSchemaBuilder.buildInputSchema(existing.draftArazzo());
        McpToolDefinition definition = new McpToolDefinition(
                existing.name(),
                existing.description(),
                inputSchema,
                null,
                null);
        mcpToolValidation.validate(definition);

        Instant now = clock.instant();
        McpTool published;
        // Republish path: the current slug is kept, but source, metadata, definition and
        // extensions are replaced. If the recorded MCP tool is gone, this fails rather than
        // creating a replacement.
        if (existing.publishedMcpToolId() != null) {
            McpTool current = mcpToolRepository.findById(input.environmentId(), existing.publishedMcpToolId().toString())
                    .orElseThrow(() -> new ValidationDomainException("Published MCP tool no longer exists"));
            published = mcpToolRepository.save(current.applyUpdate(
                    current.slug(),
                    workflowSource.sourceId(),
                    workflowSource.sourceKind(),
                    null,
                    Map.of(METADATA_WORKFLOW_TOOL_ID, existing.id().toString()),
                    definition,
                    new McpToolExtensions(null, null),
                    now));
        } else {
            // First publish: the slug comes from the entity id with the workflow-tool prefix and
            // dot removed, so workflow-tool.order-sync becomes order-sync before
            // EntityIdSlug.toSlug.
            String baseSlug = existing.entityId().replace(CreateWorkflowToolUseCase.WORKFLOW_KIND + ".", "");
            String slug = EntityIdSlug.toSlug(baseSlug);
            published = mcpToolRepository.save(McpTool.builder()
                    .id(UUID.randomUUID().toString())
                    .slug(EntityIdSlug.toSlug(slug))
                    .sourceId(workflowSource.sourceId())
                    .sourceKind(workflowSource.sourceKind())
                    .parentId(null)
                    .organizationId(input.organizationId())
                    .environmentId(input.environmentId())
                    .creationDate(now)
                    .updateDate(now)
                    .metadata(Map.of(METADATA_WORKFLOW_TOOL_ID, existing.id().toString()))
                    .definition(definition)
                    .extensions(new McpToolExtensions(null, null))
                    .build());
        }

        // Status becomes ACTIVE and the MCP tool id is parsed back into a UUID; a new tool's id is
        // a random UUID string, so it parses. Draft, graph state, auth and createdAt carry over.
        WorkflowTool updated = new WorkflowTool(
                existing.id(),
                existing.environmentId(),
                existing.entityId(),
                existing.name(),
                existing.description(),
                WorkflowToolStatus.ACTIVE,
                existing.draftArazzo(),
                existing.graphState(),
                existing.sourceAuth(),
                UUID.fromString(published.id()),
                existing.createdAt(),
                now);
        WorkflowTool saved = workflowToolRepository.save(updated);
        // Looked up after the save, by the published MCP tool id; an empty list means no proxy
        // references it and nothing needs resaving.
        List<ToolReferenceChecker.ToolReference> mustBeResavedIn =
                referenceChecker.findReferencingProxies(input.environmentId(), published.id());
        return new Output(saved, mustBeResavedIn);
    }
}
