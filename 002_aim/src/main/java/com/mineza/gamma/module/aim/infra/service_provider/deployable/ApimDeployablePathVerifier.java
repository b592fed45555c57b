/*
 * Turns each requested path, with its host and override-access flag, into an APIM Path and runs
 * APIM's path verification for the given API id, which may be null and is passed on as is. A run
 * that returns normally gives a passing result with no reason; an InvalidPathsException gives a
 * failing result with its message. Any other exception is not caught and reaches the caller.
 */
package com.mineza.gamma.module.aim.infra.service_provider.deployable;

import com.mineza.gamma.module.aim.core.deployable.model.PathToVerify;
import com.mineza.gamma.module.aim.core.deployable.model.PathVerificationResult;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.DeployablePathVerifierPort;

import io.gravitee.apim.core.api.exception.InvalidPathsException;
import io.gravitee.apim.core.api.model.Path;
import io.gravitee.apim.core.api.use_case.VerifyApiPathsUseCase;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Component;

/**
 * Verifies paths with APIM's path verification; invalid paths come back as a failed result carrying the reason.
 */
@Component
@RequiredArgsConstructor
public class ApimDeployablePathVerifier implements DeployablePathVerifierPort {

    private final VerifyApiPathsUseCase verifyApiPathsUseCase;

    @Override
    public PathVerificationResult verify(@Nullable String apiId, List<PathToVerify> paths) {
        try {
            verifyApiPathsUseCase.execute(
                new VerifyApiPathsUseCase.Request(
                    apiId,
                    paths
                        .stream()
                        .map(p ->
                            Path
                                .builder()
                                .path(p.path())
                                .host(p.host())
                                .overrideAccess(p.overrideAccess())
                                .build()
                        )
                        .toList()
                )
            );
            // The use case's return value is not used; reaching this line means no
            // InvalidPathsException was thrown.
            return new PathVerificationResult(true, null);
        } catch (InvalidPathsException e) {
            return new PathVerificationResult(false, e.getMessage());
        }
    }
}
