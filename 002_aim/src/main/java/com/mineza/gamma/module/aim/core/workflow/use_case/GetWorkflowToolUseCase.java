/*
 * Fetches one workflow tool by environment id and tool id and wraps it in Output. An empty
 * repository result becomes WorkflowToolNotFoundException carrying the requested id.
 */
package com.mineza.gamma.module.aim.core.workflow.use_case;

import com.mineza.gamma.module.aim.core.workflow.exception.WorkflowToolNotFoundException;
import com.mineza.gamma.module.aim.core.workflow.model.WorkflowTool;
import com.mineza.gamma.module.aim.core.workflow.port.repository.WorkflowToolRepository;

import io.gravitee.apim.core.UseCase;

import java.util.UUID;

@UseCase
public class GetWorkflowToolUseCase {

    private final WorkflowToolRepository repository;

    public GetWorkflowToolUseCase(WorkflowToolRepository repository) {
        this.repository = repository;
    }

    public record Input(String environmentId, UUID id) {}

    public record Output(WorkflowTool tool) {}

    public Output execute(Input input) {
        return repository.findById(input.environmentId(), input.id())
                .map(Output::new)
                .orElseThrow(() -> new WorkflowToolNotFoundException(input.id()));
    }
}
