/*
 * Reports which items of a deployed Studio specification can no longer be linked. It runs the
 * deployed-specification relink for the given studio and environment and returns only the unlinked
 * items from the result.
 */
package com.mineza.gamma.module.aim.core.mcp.use_case;

import com.mineza.gamma.module.aim.core.mcp.domain_service.McpStudioDeployedSpecificationDomainService;

import io.gravitee.apim.core.UseCase;

import java.util.List;

import lombok.RequiredArgsConstructor;

/**
 * Lists the items a deployed Studio spec can no longer link.
 */
@UseCase
@RequiredArgsConstructor
public class GetMcpStudioUnavailableItemsUseCase {

    private final McpStudioDeployedSpecificationDomainService deployedSpecification;

    public Output execute(Input input) {
        // relink takes the studio id first and the environment id second, the reverse of the field
        // order in Input.
        return new Output(deployedSpecification.relink(input.studioId(), input.environmentId()).unlinkedItems());
    }

    public record Input(String environmentId, String studioId) {}

    public record Output(List<McpStudioDeployedSpecificationDomainService.UnlinkedItem> items) {}
}
