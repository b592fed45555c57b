/*
 * execute and the package-level legacy helper share one lookup, which SaveSchemaUseCase also calls
 * to find the document it replaces.
 */
package com.mineza.gamma.authorization.core.schema.use_case;

import com.mineza.gamma.authorization.core.schema.model.AuthzSchema;
import com.mineza.gamma.authorization.core.schema.repository.AuthzSchemaRepository;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

import java.util.Comparator;
import java.util.Optional;

/** The environment's single schema of the older API: its oldest document placed on no PDP gateway. */
@UseCase
@AllArgsConstructor
public class GetSchemaUseCase {

    private final AuthzSchemaRepository repository;

    public record Input(String environmentId) {}

    public record Output(Optional<AuthzSchema> schema) {}

    public Output execute(Input input) {
        return new Output(legacy(repository, input.environmentId()));
    }

    static Optional<AuthzSchema> legacy(AuthzSchemaRepository repository, String environmentId) {
        // Only documents with an empty target set qualify, and the earliest createdAt wins; if
        // there are none, the Optional is empty.
        return repository.findAll(environmentId).stream().filter(s -> s.targets().isEmpty()).min(Comparator.comparing(AuthzSchema::createdAt));
    }
}
