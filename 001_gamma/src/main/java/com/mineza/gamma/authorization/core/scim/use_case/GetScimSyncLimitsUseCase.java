/*
 * Reports the largest number of entities a sync may handle, which is read from the SCIM config
 * values.
 */
package com.mineza.gamma.authorization.core.scim.use_case;

import com.mineza.gamma.authorization.api.AuthzValidators;
import com.mineza.gamma.authorization.core.scim.model.ScimConfigValues;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class GetScimSyncLimitsUseCase {

    private final ScimConfigValues config;

    public Output execute(Input input) {
        // The environment id is checked but is not used in the lookup, so every environment gets
        // the same configured limit.
        AuthzValidators.requireNonBlank(input.environmentId(), "environmentId");
        return new Output(config.maxEntities());
    }

    public record Input(String environmentId) {}

    public record Output(int maxSyncLimit) {}
}
