/*
 * Checks proposed MCP proxy paths for conflicts through APIM's path verification and reports the
 * outcome as a value. verify converts each PathToVerify into an APIM Path with its path, host and
 * override-access flag, runs the use case, and maps success to Result(true, null) and
 * InvalidPathsException to Result(false, message).
 */
package com.mineza.gamma.module.aim.infra.service_provider.mcp;

import com.mineza.gamma.module.aim.core.mcp.port.service_provider.McpProxyPathVerifierPort;

import io.gravitee.apim.core.api.exception.InvalidPathsException;
import io.gravitee.apim.core.api.model.Path;
import io.gravitee.apim.core.api.use_case.VerifyApiPathsUseCase;

import java.util.List;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Component;

/**
 * Forwards to the APIM {@link VerifyApiPathsUseCase}, but never throws on invalid paths — a conflict
 * is returned as a {@code Result} carrying the error message.
 */
@Component
@AllArgsConstructor
public class ApimMcpProxyPathVerifier implements McpProxyPathVerifierPort {

    private final VerifyApiPathsUseCase verifyApiPathsUseCase;

    /**
     * apiId is passed to the use case as given, including null.
     */
    @Override
    public Result verify(@Nullable String apiId, List<PathToVerify> paths) {
        try {
            verifyApiPathsUseCase.execute(
                new VerifyApiPathsUseCase.Request(
                    apiId,
                    paths
                        .stream()
                        .map(p -> Path.builder().path(p.path()).host(p.host()).overrideAccess(p.overrideAccess()).build())
                        .toList()
                )
            );
            return new Result(true, null);
        } catch (InvalidPathsException e) {
            // Only InvalidPathsException becomes a result; any other exception from the use case
            // propagates to the caller.
            return new Result(false, e.getMessage());
        }
    }
}
