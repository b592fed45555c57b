/*
 * Resolves the default HTTP gateway URL from the environment-level portal entrypoint parameter. A
 * missing or blank value throws AmNotConfiguredException with the settings path to fill in;
 * otherwise trailing slashes are removed.
 */
package com.mineza.gamma.module.aim.infra.service_provider;

import com.mineza.gamma.module.aim.core.mcp.port.service_provider.ApimGatewayUrlPort;

import io.gravitee.apim.plugin.gamma.api.identity.AmNotConfiguredException;
import io.gravitee.rest.api.model.parameters.Key;
import io.gravitee.rest.api.model.parameters.ParameterReferenceType;
import io.gravitee.rest.api.service.ParameterService;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class ApimEntrypointGatewayUrlResolver implements ApimGatewayUrlPort {

    private final ParameterService parameterService;

    @Override
    public String resolveDefaultHttpGatewayUrl(ExecutionContext ctx) {
        String entrypoint = parameterService.find(ctx, Key.PORTAL_ENTRYPOINT, ParameterReferenceType.ENVIRONMENT);
        if (entrypoint == null || entrypoint.isBlank()) {
            throw new AmNotConfiguredException(
                    "No default HTTP entrypoint configured in APIM — set a value under Settings → " +
                    "Entrypoints & Sharding Tags → Entrypoint Configuration"
            );
        }
        // The regex strips any run of trailing slashes, so "gateway/base//" becomes
        // "gateway/base", and a value without one is returned unchanged.
        return entrypoint.replaceAll("/+$", "");
    }
}
