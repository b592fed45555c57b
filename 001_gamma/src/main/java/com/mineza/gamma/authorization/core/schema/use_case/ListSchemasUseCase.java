/*
 * Lists every schema document of an environment, each paired with whether its stored text parses
 * now.
 */
package com.mineza.gamma.authorization.core.schema.use_case;

import com.mineza.gamma.authorization.api.AuthzSchemaParser;
import com.mineza.gamma.authorization.core.schema.model.AuthzSchema;
import com.mineza.gamma.authorization.core.schema.repository.AuthzSchemaRepository;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

import java.util.List;

@UseCase
@AllArgsConstructor
public class ListSchemasUseCase {

    private final AuthzSchemaRepository repository;
    private final AuthzSchemaParser parser;

    public record Input(String environmentId) {}

    public record Listed(AuthzSchema schema, boolean parses) {}

    public record Output(List<Listed> schemas) {}

    public Output execute(Input input) {
        // Every document's text is parsed again on each call, so the flag reflects the current
        // parser; documents that do not parse are still listed.
        return new Output(repository.findAll(input.environmentId()).stream().map(s -> new Listed(s, parser.parse(s.text()).parses())).toList());
    }
}
