package com.mineza.gamma.module.aim.core.deployable.domain_service;

import com.mineza.gamma.module.aim.core.deployable.model.DeployableGeneral;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployablePort;

import io.gravitee.apim.core.DomainService;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Go-live / start domain service: lets a deployable's {@link DeployableKindExtension} do its
 * kind-specific work around the shared ingress-API deploy/start.
 *
 * <p>Each operation resolves the extension for the API through
 * {@link DeployableKindExtensionsDomainService#forApi}, asks it for its pre-flight work
 * ({@code beforeDeploy}/{@code beforeStart}), which returns the task to run once the ingress API
 * has been deployed/started ({@code AfterGoingLive}), and then runs the shared ingress path via
 * {@link ApimDeployablePort}. The returned task runs only when that path succeeds; a failure
 * propagates.
 */
@AllArgsConstructor
@DomainService
public class DeployableGoLiveDomainService {

    private final ApimDeployablePort apimDeployablePort;
    private final DeployableKindExtensionsDomainService kindExtensions;

    /**
     * Delegates to {@link ApimDeployablePort#deploy}, letting the deployable's extension run its
     * work before deploying and its effect after the ingress API is deployed.
     *
     * @param deploymentLabel optional label for the deployment
     */
    public DeployableGeneral deploy(String apiId, @Nullable String deploymentLabel, ExecutionContext executionContext, String userId) {
        // The extension's pre-flight work runs before the ingress deploy. If it throws, nothing is
        // deployed and no after-task is obtained.
        var afterDeploy = kindExtensions.forApi(apiId, executionContext).beforeDeploy(apiId, executionContext, userId);
        var result = apimDeployablePort.deploy(apiId, deploymentLabel, executionContext, userId);
        // Reached only when the port's deploy returned normally; a deploy failure propagates and
        // skips this. If the after-task throws, the ingress API is already deployed but the result
        // is not returned.
        afterDeploy.run();
        return result;
    }

    /**
     * Delegates to {@link ApimDeployablePort#start}, letting the deployable's extension run its
     * work before starting and its effect after the ingress API is started.
     */
    public DeployableGeneral start(String apiId, ExecutionContext executionContext, String userId) {
        // Same order as deploy: the extension's pre-flight work, then the ingress start, then the
        // after-task only when the start succeeds.
        var afterStart = kindExtensions.forApi(apiId, executionContext).beforeStart(apiId, executionContext, userId);
        var result = apimDeployablePort.start(apiId, executionContext, userId);
        afterStart.run();
        return result;
    }
}
