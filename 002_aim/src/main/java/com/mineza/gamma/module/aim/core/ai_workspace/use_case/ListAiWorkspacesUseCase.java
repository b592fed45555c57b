/*
 * Fetches one page of workspaces by passing the user's id, admin flag, page, page size and
 * criteria to the reader. It resolves the deployment state of every workspace on that page in a
 * single resolveAll call, then rebuilds a Page that holds the resolved list with the original page
 * number, element count and total.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.use_case;

import com.mineza.gamma.module.aim.core.ai_workspace.domain_service.AiWorkspaceDeploymentStateDomainService;
import com.mineza.gamma.module.aim.core.ai_workspace.model.AiWorkspace;
import com.mineza.gamma.module.aim.core.ai_workspace.model.AiWorkspaceListCriteria;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceApimReaderPort;
import com.mineza.gamma.module.aim.core.identity.model.User;

import io.gravitee.apim.core.UseCase;
import io.gravitee.common.data.domain.Page;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class ListAiWorkspacesUseCase {

    private final AiWorkspaceApimReaderPort reader;
    private final AiWorkspaceDeploymentStateDomainService deploymentStates;

    public Output execute(Input input) {
        var isAdmin = input.user().isAdmin();
        // Pagination is applied server-side: the port receives page/size and returns the matching page plus the total.
        var page = reader.list(input.executionContext(), input.user().id(), isAdmin, input.page(), input.perPage(), input.criteria());
        List<AiWorkspace> resolved = deploymentStates.resolveAll(input.executionContext(), page.getContent());
        // Only the content is replaced; page number, element count and total are copied from the
        // reader's page, with the element count narrowed from long to int by the cast.
        return new Output(new Page<>(resolved, page.getPageNumber(), (int) page.getPageElements(), page.getTotalElements()));
    }

    public record Input(ExecutionContext executionContext, User user, int page, int perPage, AiWorkspaceListCriteria criteria) {}

    public record Output(Page<AiWorkspace> aiWorkspaces) {}
}
