/*
 * Passes the environment id and paging values straight to the repository and wraps the returned
 * Page. Nothing is bounds-checked here, so zero, negative or very large page and perPage values
 * reach the repository unchanged.
 */
package com.mineza.gamma.module.aim.core.workflow.use_case;

import com.mineza.gamma.module.aim.core.workflow.port.repository.WorkflowToolRepository;

import io.gravitee.apim.core.UseCase;

@UseCase
public class ListWorkflowToolsUseCase {

    private final WorkflowToolRepository repository;

    public ListWorkflowToolsUseCase(WorkflowToolRepository repository) {
        this.repository = repository;
    }

    public record Input(String environmentId, int page, int perPage) {}

    public record Output(WorkflowToolRepository.Page page) {}

    public Output execute(Input input) {
        return new Output(repository.findByEnvironment(input.environmentId(), input.page(), input.perPage()));
    }
}
