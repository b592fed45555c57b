/*
 * Returns the most recent sync run of each connection in an environment, keyed by connection id,
 * as an unmodifiable copy of the repository's map.
 */
package com.mineza.gamma.authorization.core.scim.use_case;

import com.mineza.gamma.authorization.api.AuthzValidators;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncRun;
import com.mineza.gamma.authorization.core.scim.repository.ScimSyncRunRepository;

import io.gravitee.apim.core.UseCase;

import java.util.Map;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class ListLatestScimSyncRunsUseCase {

    private final ScimSyncRunRepository runRepository;

    public Output execute(Input input) {
        AuthzValidators.requireNonBlank(input.environmentId(), "environmentId");
        // Map.copyOf makes the result unmodifiable and separate from the repository's map; it
        // throws if any key or value is null.
        return new Output(Map.copyOf(runRepository.findLatestPerConnection(input.environmentId())));
    }

    public record Input(String environmentId) {}

    public record Output(Map<String, ScimSyncRun> latestByConnectionId) {}
}
