/*
 * Deletes a single entity and everything the cascade service removes with it. The id is checked
 * before the cascade runs. An id the validator refuses and an id with no stored entity both raise
 * the same not-found error, so callers cannot tell them apart.
 */
package com.mineza.gamma.authorization.core.entity.use_case;

import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.core.entity.domain_service.EntityCascadeDomainService;
import com.mineza.gamma.authorization.core.entity.exception.AuthzEntityNotFoundException;
import com.mineza.gamma.authorization.core.entity.model.AuthzCascadeResult;
import com.mineza.gamma.authorization.core.entity.repository.AuthzEntityRepository;
import com.mineza.gamma.authorization.service.AuthzEntityIdValidator;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class DeleteAuthzEntityUseCase {

    private final AuthzEntityIdValidator validator;
    private final AuthzEntityRepository repository;
    private final EntityCascadeDomainService cascade;

    public record Input(AuthzCallerContext caller, String entityId) {}

    public record Output(AuthzCascadeResult result) {}

    public Output execute(Input input) {
        String env = input.caller().environmentId();
        // The validator runs first, so a refused id never reaches the repository.
        if (!validator.acceptsStored(input.entityId()) || repository.findByEntityId(env, input.entityId()).isEmpty()) {
            throw new AuthzEntityNotFoundException(env, input.entityId());
        }
        return new Output(cascade.delete(input.caller(), input.entityId()));
    }
}
