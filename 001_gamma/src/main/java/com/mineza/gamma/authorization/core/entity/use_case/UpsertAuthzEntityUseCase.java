/*
 * Creates or replaces an entity in two steps. First the cycle check runs on the command's entity
 * id mapped to its parents. Then the upsert service, given the caller context, writes the entity.
 * The check always runs first, so parents are checked on a create as well as a replace, and a
 * refused cycle stops the call before the write.
 */
package com.mineza.gamma.authorization.core.entity.use_case;

import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.core.entity.domain_service.EntityCycleValidationDomainService;
import com.mineza.gamma.authorization.core.entity.domain_service.EntityUpsertDomainService;
import com.mineza.gamma.authorization.core.entity.model.AuthzUpsertResult;
import com.mineza.gamma.authorization.core.entity.model.CreateOrReplaceAuthzEntityCommand;
import com.mineza.gamma.authorization.core.entity.repository.AuthzEntityRepository;
import com.mineza.gamma.authorization.domain.AuthzEntity;
import com.mineza.gamma.authorization.service.AuthzTargetResolver;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

import java.util.Map;

/** Creates an entity, or replaces the one stored under its id; parents that would form a cycle are refused. */
@UseCase
@AllArgsConstructor
public class UpsertAuthzEntityUseCase {

    private final AuthzEntityRepository repository;
    private final AuthzTargetResolver targetResolver;
    private final EntityUpsertDomainService upsert;
    private final EntityCycleValidationDomainService cycleValidation;

    public record Input(AuthzCallerContext caller, CreateOrReplaceAuthzEntityCommand command) {}

    /**
     * created is copied from the upsert service's result, beside the entity it returned.
     */
    public record Output(AuthzEntity entity, boolean created) {}

    public Output execute(Input input) {
        CreateOrReplaceAuthzEntityCommand command = input.command();
        // Map.of rejects null keys and values, so a command with a null entity id or null parents
        // throws NullPointerException here, before the check.
        cycleValidation.requireNoCycle(input.caller().environmentId(), Map.of(command.entityId(), command.parents()));
        AuthzUpsertResult result = upsert.upsert(input.caller(), command);
        return new Output(result.entity(), result.created());
    }
}
