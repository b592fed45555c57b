/*
 * Looks up a single sync run by its id within an environment after checking that both ids are not
 * blank.
 */
package com.mineza.gamma.authorization.core.scim.use_case;

import com.mineza.gamma.authorization.api.AuthzValidators;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncRun;
import com.mineza.gamma.authorization.core.scim.repository.ScimSyncRunRepository;

import io.gravitee.apim.core.UseCase;

import java.util.Optional;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class GetScimSyncRunByIdUseCase {

    private final ScimSyncRunRepository runRepository;

    public Output execute(Input input) {
        AuthzValidators.requireNonBlank(input.environmentId(), "environmentId");
        AuthzValidators.requireNonBlank(input.runId(), "runId");
        return new Output(runRepository.findById(input.environmentId(), input.runId()));
    }

    public record Input(String environmentId, String runId) {}

    /**
     * An empty Optional means no run with that id exists in the environment; unlike the connection
     * lookups, no not-found exception is thrown.
     */
    public record Output(Optional<ScimSyncRun> run) {}
}
