/*
 * Returns the gateway port's enabled flag as the only output, which tells callers whether this
 * node pushes credential changes to gateways.
 */
package com.mineza.gamma.module.aim.core.authprofile.use_case;

import com.mineza.gamma.module.aim.core.authprofile.port.service_provider.AuthProfileGatewayPort;

import io.gravitee.apim.core.UseCase;

/** Reports whether credential changes are published to the API gateways. */
@UseCase
public class GetCredentialGatewaySyncUseCase {
    private final AuthProfileGatewayPort gateway;

    public GetCredentialGatewaySyncUseCase(AuthProfileGatewayPort gateway) {
        this.gateway = gateway;
    }

    public record Output(boolean enabled) {}

    public Output execute() {
        return new Output(gateway.enabled());
    }
}
