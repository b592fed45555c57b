/*
 * Looks up one entity by its entity id in an environment.
 */
package com.mineza.gamma.authorization.core.entity.use_case;

import com.mineza.gamma.authorization.core.entity.repository.AuthzEntityRepository;
import com.mineza.gamma.authorization.domain.AuthzEntity;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

import java.util.Optional;

@UseCase
@AllArgsConstructor
public class GetAuthzEntityUseCase {

    private final AuthzEntityRepository repository;

    public record Input(String environmentId, String entityId) {}

    public record Output(Optional<AuthzEntity> entity) {}

    public Output execute(Input input) {
        // An absent entity gives an empty Optional instead of an error. The id is not passed
        // through the validator that the delete use cases use.
        return new Output(repository.findByEntityId(input.environmentId(), input.entityId()));
    }
}
