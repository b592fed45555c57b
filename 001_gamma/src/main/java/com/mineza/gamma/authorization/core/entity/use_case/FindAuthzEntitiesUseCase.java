/*
 * Thin wrapper over the repository's window read.
 */
package com.mineza.gamma.authorization.core.entity.use_case;

import com.mineza.gamma.authorization.core.entity.repository.AuthzEntityRepository;
import com.mineza.gamma.authorization.domain.AuthzEntity;
import com.mineza.gamma.authorization.service.AuthzEntityFilter;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** A window of filtered entities ordered by entity id, after {@code afterEntityId}. */
@UseCase
@AllArgsConstructor
public class FindAuthzEntitiesUseCase {

    private final AuthzEntityRepository repository;

    public record Input(String environmentId, AuthzEntityFilter filter, @Nullable String afterEntityId, int limit) {}

    public record Output(List<AuthzEntity> entities) {}

    public Output execute(Input input) {
        // Input goes through unchanged: no bound on limit and no filter check happens here. To
        // read the next window, pass the last returned entity id as afterEntityId.
        return new Output(repository.findAfterEntityId(input.environmentId(), input.filter(), input.afterEntityId(), input.limit()));
    }
}
