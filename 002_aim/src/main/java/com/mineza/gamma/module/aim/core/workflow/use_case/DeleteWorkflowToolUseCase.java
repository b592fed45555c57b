/*
 * Removes a workflow tool and, when it has been published, the MCP tool it published. A missing
 * workflow tool raises WorkflowToolNotFoundException. If any proxy still references the published
 * MCP tool, McpToolInUseException is thrown with those references and nothing is deleted.
 * Otherwise the MCP tool is deleted first and the workflow tool last.
 */
package com.mineza.gamma.module.aim.core.workflow.use_case;

import com.mineza.gamma.module.aim.core.mcp_tool.exception.McpToolInUseException;
import com.mineza.gamma.module.aim.core.mcp_tool.port.repository.McpToolRepository;
import com.mineza.gamma.module.aim.core.mcp_tool.port.service_provider.ToolReferenceChecker;
import com.mineza.gamma.module.aim.core.workflow.exception.WorkflowToolNotFoundException;
import com.mineza.gamma.module.aim.core.workflow.model.WorkflowTool;
import com.mineza.gamma.module.aim.core.workflow.port.repository.WorkflowToolRepository;

import io.gravitee.apim.core.UseCase;

import java.util.List;
import java.util.UUID;

@UseCase
public class DeleteWorkflowToolUseCase {

    private final WorkflowToolRepository repository;
    private final McpToolRepository mcpToolRepository;
    private final ToolReferenceChecker referenceChecker;

    public DeleteWorkflowToolUseCase(WorkflowToolRepository repository,
                                     McpToolRepository mcpToolRepository,
                                     ToolReferenceChecker referenceChecker) {
        this.repository = repository;
        this.mcpToolRepository = mcpToolRepository;
        this.referenceChecker = referenceChecker;
    }

    public record Input(String environmentId, UUID id) {}

    public void execute(Input input) {
        WorkflowTool tool = repository.findById(input.environmentId(), input.id())
                .orElseThrow(() -> new WorkflowToolNotFoundException(input.id()));
        // Unpublished tools skip the reference check and the MCP deletion entirely.
        if (tool.publishedMcpToolId() != null) {
            String mcpId = tool.publishedMcpToolId().toString();
            List<ToolReferenceChecker.ToolReference> references =
                    referenceChecker.findReferencingProxies(input.environmentId(), mcpId);
            if (!references.isEmpty()) {
                throw new McpToolInUseException(mcpId, references);
            }
            // Reached only when no proxy refers to the MCP tool; the id is the same string used
            // for the reference lookup.
            mcpToolRepository.deleteById(mcpId);
        }
        repository.deleteById(input.environmentId(), input.id());
    }
}
