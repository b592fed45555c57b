package com.mineza.gamma.module.aim.core.deployable.use_case;

import com.mineza.gamma.module.aim.core.deployable.model.PathToVerify;
import com.mineza.gamma.module.aim.core.deployable.model.PathVerificationResult;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.DeployablePathVerifierPort;

import io.gravitee.apim.core.UseCase;

import java.util.List;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Checks a list of paths against an API's paths through the path verifier.
 * {@code apiId} may be null when there is no API yet.
 */
@UseCase
@AllArgsConstructor
public class VerifyDeployablePathsUseCase {

    private final DeployablePathVerifierPort pathVerifier;

    public Output execute(Input input) {
        // The verifier's verdict and reason are returned unchanged. The reason may be null
        // whatever the value of ok.
        PathVerificationResult result = pathVerifier.verify(input.apiId(), input.paths());
        return new Output(result.ok(), result.reason());
    }

    public record Input(@Nullable String apiId, List<PathToVerify> paths) {}

    public record Output(boolean ok, @Nullable String reason) {}
}
