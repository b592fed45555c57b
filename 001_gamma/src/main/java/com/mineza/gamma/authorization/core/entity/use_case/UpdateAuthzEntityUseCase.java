/*
 * Updates one stored entity in the caller's environment. It throws a not-found error when the id
 * validator rejects the id, and again when the upsert service finds no entity under it. When the
 * command carries new parents, the cycle check runs before anything is written, so a cyclic parent
 * set stores nothing; a command with null parents skips the check. The caller context, the stored
 * entity and the command then go to the upsert service, and its result becomes the output.
 */
package com.mineza.gamma.authorization.core.entity.use_case;

import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.core.entity.domain_service.EntityCycleValidationDomainService;
import com.mineza.gamma.authorization.core.entity.domain_service.EntityUpsertDomainService;
import com.mineza.gamma.authorization.core.entity.exception.AuthzEntityNotFoundException;
import com.mineza.gamma.authorization.core.entity.model.UpdateAuthzEntityCommand;
import com.mineza.gamma.authorization.domain.AuthzEntity;
import com.mineza.gamma.authorization.service.AuthzEntityIdValidator;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

import java.util.Map;

/** Changes attributes, parents, targets or the active flag of a stored entity; a null field is kept. */
@UseCase
@AllArgsConstructor
public class UpdateAuthzEntityUseCase {

    private final AuthzEntityIdValidator validator;
    private final EntityCycleValidationDomainService cycleValidation;
    private final EntityUpsertDomainService upsert;

    public record Input(AuthzCallerContext caller, String entityId, UpdateAuthzEntityCommand command) {}

    public record Output(AuthzEntity entity) {}

    public Output execute(Input input) {
        String env = input.caller().environmentId();
        // An id the validator does not accept as stored gets the same error as an absent one, and
        // the lookup is never made.
        if (!validator.acceptsStored(input.entityId())) {
            throw new AuthzEntityNotFoundException(env, input.entityId());
        }
        AuthzEntity existing = upsert.find(env, input.entityId()).orElseThrow(() -> new AuthzEntityNotFoundException(env, input.entityId()));
        if (input.command().parents() != null) {
            // Only this entity's proposed parents are put in the map, keyed by the stored entity's
            // id.
            cycleValidation.requireNoCycle(env, Map.of(existing.entityId(), input.command().parents()));
        }
        return new Output(upsert.update(input.caller(), existing, input.command()));
    }
}
