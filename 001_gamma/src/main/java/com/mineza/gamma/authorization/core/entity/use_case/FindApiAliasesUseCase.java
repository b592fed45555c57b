/*
 * Lists the environment's entities whose type is exactly API.
 */
package com.mineza.gamma.authorization.core.entity.use_case;

import com.mineza.gamma.authorization.core.entity.repository.AuthzEntityRepository;
import com.mineza.gamma.authorization.domain.AuthzEntity;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

import java.util.List;

/** The API entities of the environment: the names policies can use for the host's APIs. */
@UseCase
@AllArgsConstructor
public class FindApiAliasesUseCase {

    private final AuthzEntityRepository repository;

    public record Input(String environmentId) {}

    public record Output(List<AuthzEntity> apis) {}

    public Output execute(Input input) {
        // Loads every entity of the environment and filters in memory. The type match is
        // case-sensitive, so "api" is not included.
        return new Output(repository.findAll(input.environmentId()).stream().filter(e -> "API".equals(e.entityType())).toList());
    }
}
