/*
 * Returns the audit event types that the port lists, wrapped in Output. execute takes no input, so
 * the result cannot depend on a deployable, user or context.
 */
package com.mineza.gamma.module.aim.core.deployable.use_case;

import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployablePort;

import io.gravitee.apim.core.UseCase;

import java.util.List;

@UseCase
public class GetDeployableAuditEventTypesUseCase {

    private final ApimDeployablePort apimDeployablePort;

    public GetDeployableAuditEventTypesUseCase(ApimDeployablePort apimDeployablePort) {
        this.apimDeployablePort = apimDeployablePort;
    }

    public Output execute() {
        return new Output(apimDeployablePort.listAuditEventTypes());
    }

    public record Output(List<String> eventTypes) {}
}
