/*
 * Updates either the picture or the background image of a deployable through the deployable port,
 * depending on the image type in the input. Nothing is returned.
 */
package com.mineza.gamma.module.aim.core.deployable.use_case;

import com.mineza.gamma.module.aim.core.deployable.model.DeployableImageType;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployablePort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import org.jspecify.annotations.Nullable;

@UseCase
public class UpdateDeployableImageUseCase {

    private final ApimDeployablePort apimDeployablePort;

    public UpdateDeployableImageUseCase(ApimDeployablePort apimDeployablePort) {
        this.apimDeployablePort = apimDeployablePort;
    }

    public void execute(Input input) {
        // Any type other than PICTURE or BACKGROUND falls into the empty default and is ignored
        // without error. A null type makes this enum switch throw a NullPointerException.
        switch (input.type()) {
            case PICTURE -> apimDeployablePort.updatePicture(input.apiId(), input.image(), input.executionContext(), input.userId());
            case BACKGROUND -> apimDeployablePort.updateBackground(input.apiId(), input.image(), input.executionContext(), input.userId());
            default -> {}
        }
    }

    /**
     * image may be null and is passed unchanged to whichever port method is chosen.
     */
    public record Input(String apiId, DeployableImageType type, @Nullable String image, ExecutionContext executionContext, String userId) {}
}
