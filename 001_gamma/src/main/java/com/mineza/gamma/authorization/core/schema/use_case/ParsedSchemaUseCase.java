/*
 * execute loads the document through SchemaWrites.require, which fails with not-found, then parses
 * its text and returns the parser's JSON map.
 */
package com.mineza.gamma.authorization.core.schema.use_case;

import com.mineza.gamma.authorization.api.AuthzSchemaParser;
import com.mineza.gamma.authorization.core.schema.exception.AuthzSchemaConflictException;
import com.mineza.gamma.authorization.core.schema.repository.AuthzSchemaRepository;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

import java.util.Map;

/** The JSON form of a stored document; one that no longer parses is refused with 409 when {@code strict}. */
@UseCase
@AllArgsConstructor
public class ParsedSchemaUseCase {

    private final AuthzSchemaRepository repository;
    private final AuthzSchemaParser parser;

    public record Input(String environmentId, String schemaId, boolean strict) {}

    public record Output(Map<String, Object> json) {}

    public Output execute(Input input) {
        AuthzSchemaParser.Result parsed = parser.parse(SchemaWrites.require(repository, input.environmentId(), input.schemaId()).text());
        if (!parsed.parses()) {
            if (input.strict()) {
                // In strict mode, all parser errors are joined with "; " into the 409 message.
                throw new AuthzSchemaConflictException("the stored document does not parse: " + String.join("; ", parsed.errors()));
            }
            // A caller that is not strict gets an empty, unmodifiable map instead of an error.
            return new Output(Map.of());
        }
        return new Output(parsed.json());
    }
}
