/*
 * Returns either the picture or the background image of a deployable, chosen by the requested
 * type. Both lookups use only the API id and the context, with no user.
 */
package com.mineza.gamma.module.aim.core.deployable.use_case;

import com.mineza.gamma.module.aim.core.deployable.model.DeployableImageType;
import com.mineza.gamma.module.aim.core.deployable.model.DeployablePicture;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployablePort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import org.jspecify.annotations.Nullable;

@UseCase
public class GetDeployableImageUseCase {

    private final ApimDeployablePort apimDeployablePort;

    public GetDeployableImageUseCase(ApimDeployablePort apimDeployablePort) {
        this.apimDeployablePort = apimDeployablePort;
    }

    public Output execute(Input input) {
        // The image may be null when the deployable has none.
        @Nullable
        DeployablePicture image =
            switch (input.type()) {
                case PICTURE -> apimDeployablePort.getPicture(input.apiId(), input.executionContext());
                case BACKGROUND -> apimDeployablePort.getBackground(input.apiId(), input.executionContext());
            };
        return new Output(image);
    }

    public record Input(String apiId, DeployableImageType type, ExecutionContext executionContext) {}

    public record Output(@Nullable DeployablePicture image) {}
}
