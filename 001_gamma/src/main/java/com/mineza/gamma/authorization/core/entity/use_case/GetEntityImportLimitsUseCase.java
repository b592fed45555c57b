/*
 * Reports the configured maximum entity count.
 */
package com.mineza.gamma.authorization.core.entity.use_case;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

/** The most entities one import or bulk call may write. */
@UseCase
@AllArgsConstructor
public class GetEntityImportLimitsUseCase {

    private final int maxEntities;

    public record Input(String environmentId) {}

    public record Output(int maxEntities) {}

    public Output execute(Input input) {
        // The environment id is not used: every environment gets the same limit.
        return new Output(maxEntities);
    }
}
