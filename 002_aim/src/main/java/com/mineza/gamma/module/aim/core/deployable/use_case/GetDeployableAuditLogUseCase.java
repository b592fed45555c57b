/*
 * Searches one deployable's audit log with a query and returns a single page of entries. The port
 * returns the Page directly, so filtering and paging happen there, unlike the metadata listing,
 * which pages in memory.
 */
package com.mineza.gamma.module.aim.core.deployable.use_case;

import com.mineza.gamma.module.aim.core.deployable.model.AuditEntry;
import com.mineza.gamma.module.aim.core.deployable.model.AuditLogQuery;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployablePort;
import com.mineza.gamma.module.aim.core.identity.model.Page;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

@UseCase
public class GetDeployableAuditLogUseCase {

    private final ApimDeployablePort apimDeployablePort;

    public GetDeployableAuditLogUseCase(ApimDeployablePort apimDeployablePort) {
        this.apimDeployablePort = apimDeployablePort;
    }

    public Output execute(Input input) {
        // The query is forwarded unchecked. There is no page or size bound check here like the one
        // in the metadata listing.
        Page<AuditEntry> page = apimDeployablePort.searchAuditLog(input.apiId(), input.query(), input.executionContext(), input.userId());
        return new Output(page);
    }

    public record Input(String apiId, AuditLogQuery query, ExecutionContext executionContext, String userId) {}

    public record Output(Page<AuditEntry> page) {}
}
