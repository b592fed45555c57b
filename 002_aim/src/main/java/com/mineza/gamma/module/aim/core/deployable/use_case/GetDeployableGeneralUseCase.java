/*
 * Reads a deployable's general view. When that view has a kind, the extension for that kind runs
 * its beforeGetGeneral hook with the caller's id and admin flag. The view is fetched first because
 * the kind comes from it. The hook's result is not used, so the hook can only affect the outcome
 * by throwing or through side effects.
 */
package com.mineza.gamma.module.aim.core.deployable.use_case;

import com.mineza.gamma.module.aim.core.deployable.domain_service.DeployableKindExtensionsDomainService;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableGeneral;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployablePort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

@UseCase
public class GetDeployableGeneralUseCase {

    private final ApimDeployablePort apimDeployablePort;
    private final DeployableKindExtensionsDomainService kindExtensions;

    public GetDeployableGeneralUseCase(ApimDeployablePort apimDeployablePort, DeployableKindExtensionsDomainService kindExtensions) {
        this.apimDeployablePort = apimDeployablePort;
        this.kindExtensions = kindExtensions;
    }

    public Output execute(Input input) {
        DeployableGeneral general = apimDeployablePort.getGeneral(input.apiId(), input.executionContext(), input.userId());
        // A null kind skips the hook entirely, and the view is returned without any extension
        // being involved.
        if (general.kind() != null) {
            kindExtensions
                .forKind(general.kind())
                .beforeGetGeneral(input.apiId(), input.executionContext(), input.userId(), input.isAdmin());
        }
        return new Output(general);
    }

    public record Input(String apiId, ExecutionContext executionContext, String userId, boolean isAdmin) {}

    public record Output(DeployableGeneral general) {}
}
