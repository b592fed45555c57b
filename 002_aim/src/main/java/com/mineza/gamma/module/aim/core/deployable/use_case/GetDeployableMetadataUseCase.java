/*
 * Lists a deployable's metadata page by page. It first checks that page and perPage are at least
 * 1. It then fetches the full list from the port, passing the query's source and sort, and cuts
 * out the requested slice. The returned Page also carries the full list's size, so callers can
 * work out how many pages exist.
 */
package com.mineza.gamma.module.aim.core.deployable.use_case;

import com.mineza.gamma.module.aim.core.deployable.exception.InvalidDeployableMetadataException;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableMetadata;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableMetadataQuery;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployableMetadataPort;
import com.mineza.gamma.module.aim.core.identity.model.Page;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

@UseCase
public class GetDeployableMetadataUseCase {

    private final ApimDeployableMetadataPort apimDeployableMetadataPort;

    public GetDeployableMetadataUseCase(ApimDeployableMetadataPort apimDeployableMetadataPort) {
        this.apimDeployableMetadataPort = apimDeployableMetadataPort;
    }

    public Output execute(Input input) {
        DeployableMetadataQuery query = input.query();
        // Both bounds are checked before the port call, so a page or perPage of 0 or below throws
        // without the port being called.
        if (query.page() < 1) {
            throw new InvalidDeployableMetadataException("Page must be 1 or greater.");
        }
        if (query.perPage() < 1) {
            throw new InvalidDeployableMetadataException("Per page must be 1 or greater.");
        }
        List<DeployableMetadata> all = apimDeployableMetadataPort.getMetadata(
            input.apiId(),
            query.source(),
            query.sort(),
            input.executionContext(),
            input.userId()
        );
        // Paging is applied in memory over the full list.
        List<DeployableMetadata> items = all
            .stream()
            .skip((long) (query.page() - 1) * query.perPage())
            .limit(query.perPage())
            .toList();
        // The total is all.size(), counted before slicing. For example, 25 entries with perPage 10
        // give page 3 holding 5 items and a total of 25.
        return new Output(new Page<>(items, query.page(), query.perPage(), all.size()));
    }

    public record Input(String apiId, DeployableMetadataQuery query, ExecutionContext executionContext, String userId) {}

    public record Output(Page<DeployableMetadata> page) {}
}
