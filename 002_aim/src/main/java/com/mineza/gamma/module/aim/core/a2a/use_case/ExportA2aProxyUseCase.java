/*
 * Exports an A2A proxy as a GammaExportFile. The caller's visibility is checked first. The Gamma
 * repository record, if one exists, is turned into an A2aProxyExport block holding its entity id.
 * The export port then builds the file from the proxy id, that block and the set of additional
 * data to leave out.
 */
package com.mineza.gamma.module.aim.core.a2a.use_case;

import com.mineza.gamma.module.aim.core.a2a.domain_service.A2aProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.a2a.exception.A2aProxyNotFoundException;
import com.mineza.gamma.module.aim.core.a2a.model.export.A2aProxyExport;
import com.mineza.gamma.module.aim.core.a2a.port.repository.GammaA2aProxyRepository;
import com.mineza.gamma.module.aim.core.deployable.model.GammaExportFile;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.DeployableExportPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.Set;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class ExportA2aProxyUseCase {

    private final GammaA2aProxyRepository gammaRepository;
    private final A2aProxyLookupDomainService lookupService;
    private final DeployableExportPort exportPort;

    public Output execute(Input input) {
        // The visibility check runs before the Gamma record is read, so a hidden proxy fails with
        // the same A2aProxyNotFoundException as a missing one.
        rejectUnlessVisible(input.executionContext(), input.isAdmin(), input.userId(), input.a2aProxyId());
        var gammaBlock = gammaRepository.findById(input.a2aProxyId(), input.executionContext().getEnvironmentId())
                .map(r -> new A2aProxyExport(r.entityId()))
                .orElse(null); // null when no Gamma record exists for the proxy
        var file = exportPort.export(input.a2aProxyId(), gammaBlock, input.excludeAdditionalData(),
                input.executionContext(), input.userId());
        return new Output(file);
    }

    /**
     * isVisible returns only true or false. A false result is reported as not found rather than as
     * a permission error.
     */
    private void rejectUnlessVisible(ExecutionContext ctx, boolean isAdmin, String userId, String id) {
        if (!lookupService.isVisible(ctx, isAdmin, userId, id)) {
            throw new A2aProxyNotFoundException(id);
        }
    }

    public record Input(ExecutionContext executionContext, String userId, boolean isAdmin,
                        String a2aProxyId, Set<String> excludeAdditionalData) {}

    public record Output(GammaExportFile file) {}
}
