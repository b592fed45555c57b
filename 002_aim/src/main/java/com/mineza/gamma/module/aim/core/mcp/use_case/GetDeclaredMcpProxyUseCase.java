/*
 * Builds the declared state of a stored MCP proxy in the context's environment. A record found in
 * the gamma repository is overlaid with the general facet from the deployable port. The plan query
 * port then supplies plans, identity providers, deployed flows and per-plan flows, and the
 * lifecycle state is derived from the general facet's started flag. STUDIO records also get a
 * studio state built from their stored studio backends and the same flows. When no stored record
 * exists, the result is an empty Optional and none of the other ports is called.
 */
package com.mineza.gamma.module.aim.core.mcp.use_case;

import com.mineza.gamma.module.aim.core.deployable.model.DeployableGeneral;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployablePort;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpStudioDeclarationDomainService;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyDeclaredState;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyFlows;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyGammaRecord;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyLifecycleState;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyMode;
import com.mineza.gamma.module.aim.core.mcp.port.repository.GammaMcpProxyRepository;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.McpProxyPlanQueryPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

/** Declared-model GET: returns the declared state of a stored proxy, or empty when no record exists. */
@UseCase
@RequiredArgsConstructor
public class GetDeclaredMcpProxyUseCase {

    private final GammaMcpProxyRepository gammaMcpProxyRepository;
    private final McpProxyPlanQueryPort planQuery;
    private final ApimDeployablePort deployablePort;
    private final McpStudioDeclarationDomainService studioDeclaration;

    public record Input(ExecutionContext executionContext, String userId, String id) {}

    public Optional<McpProxyDeclaredState> execute(Input input) {
        ExecutionContext ctx = input.executionContext();
        // This single environment id scopes every repository and plan query below.
        String environmentId = ctx.getEnvironmentId();
        return gammaMcpProxyRepository
            .findById(input.id(), environmentId)
            .map(stored -> {
                // General facet from the deployable, overlaid onto the stored record.
                DeployableGeneral general = deployablePort.getGeneral(stored.id(), ctx, input.userId());
                // From here on the overlaid record, not the raw stored one, feeds every step,
                // including the mode check for studio state.
                McpProxyGammaRecord record = stored.withGeneral(general);
                // Deployed flows, fetched once and shared with the STUDIO declaration.
                McpProxyFlows flows = planQuery.findFlowsByMcpProxyId(record.id(), environmentId);
                // Arguments follow the record's component order: record, plans, identity
                // providers, lifecycle state, proxy flows, per-plan flows, then studio state,
                // which is null unless the record is in STUDIO mode.
                return new McpProxyDeclaredState(
                    record,
                    planQuery.findAllByMcpProxyId(record.id(), environmentId),
                    planQuery.findIdentityProvidersByMcpProxyId(record.id(), environmentId),
                    McpProxyLifecycleState.of(general.started()),
                    flows,
                    planQuery.findPlanFlowsByMcpProxyId(record.id(), environmentId),
                    // Studio state only for STUDIO-mode records.
                    record.mode() == McpProxyMode.STUDIO
                        ? studioDeclaration.state(
                              record,
                              gammaMcpProxyRepository.findStudioBackends(record.id(), environmentId),
                              flows
                          )
                        : null
                );
            });
    }
}
