/*
 * Reports the enabled module features as a sorted list, read fresh from the features port on each
 * call.
 */
package com.mineza.gamma.module.aim.core.settings.use_case;

import com.mineza.gamma.module.aim.core.settings.port.service_provider.ModuleFeaturesPort;

import io.gravitee.apim.core.UseCase;

import java.util.List;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class GetModuleSettingsUseCase {

    private final ModuleFeaturesPort features;

    public Output execute() {
        // The natural sort fixes an order that the set itself does not guarantee.
        return new Output(features.enabled().stream().sorted().toList());
    }

    public record Output(List<String> features) {}
}
