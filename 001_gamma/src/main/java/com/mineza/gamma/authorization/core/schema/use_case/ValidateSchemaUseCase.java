/*
 * Parses schema text without storing anything and reports whether it parses along with the
 * parser's messages.
 */
package com.mineza.gamma.authorization.core.schema.use_case;

import com.mineza.gamma.authorization.api.AuthzSchemaParser;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

import java.util.List;

@UseCase
@AllArgsConstructor
public class ValidateSchemaUseCase {

    private final AuthzSchemaParser parser;

    public record Input(String schema) {}

    public record Output(boolean valid, List<String> errors) {}

    public Output execute(Input input) {
        AuthzSchemaParser.Result parsed = parser.parse(input.schema());
        // valid mirrors the parser's parses flag, and errors are passed through exactly as the
        // parser produced them.
        return new Output(parsed.parses(), parsed.errors());
    }
}
