package com.mineza.gamma.module.aim.core.mcp_tool.domain_service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.mcp_tool.exception.InvalidMcpToolException;
import com.mineza.gamma.module.aim.core.mcp_tool.model.McpToolDefinition;
import com.mineza.gamma.module.aim.core.shared.EntityIdSlug;

import io.gravitee.apim.core.DomainService;

import java.util.Map;
import java.util.Optional;

/**
 * Domain-level invariants for the free-standing MCP Tool entity, scoped to the
 * {@link McpToolDefinition} we persist.
 *
 * <h3>Conditions covered</h3>
 * <ul>
 *   <li><b>definition.required</b> — definition must not be {@code null}</li>
 *   <li><b>inputSchema.too-large</b> — serialized {@code inputSchema} ≤ 64&nbsp;KB</li>
 *   <li><b>inputSchema.invalid</b> — schema can be serialized back to JSON</li>
 *   <li><b>name.required</b> / <b>name.unusable</b> — see {@link #requireUsableName(String)}</li>
 * </ul>
 */
@DomainService
public class McpToolValidationDomainService {

    /** Maximum serialized byte size of {@code definition.inputSchema} (64 KB). */
    public static final int INPUT_SCHEMA_MAX_BYTES = 64 * 1024;

    /** Why a name cannot be used. */
    public enum NameProblem {
        /**
         * Null or blank name.
         */
        MISSING,
        /**
         * EntityIdSlug.toSlug returned null for the name.
         */
        NO_LETTER_OR_DIGIT,
    }

    /**
     * Shared default mapper. Its compact output, with no indentation, is what gets measured
     * against the size limit.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Validates a tool definition in isolation. Throws {@link InvalidMcpToolException}
     * on the first violation; cascading checks are not attempted on the same input.
     */
    public void validate(McpToolDefinition definition) {
        if (definition == null) {
            throw new InvalidMcpToolException("definition.required", "definition is required");
        }
        Map<String, Object> inputSchema = definition.inputSchema();
        // Only a null schema skips the checks. An empty map is measured: {} is 2 bytes.
        if (inputSchema == null) {
            return; // optional field
        }

        int bytes;
        try {
            // Counts UTF-8 bytes, not characters, so non-ASCII text uses up the limit faster.
            bytes = MAPPER.writeValueAsBytes(inputSchema).length;
        } catch (JsonProcessingException e) {
            throw new InvalidMcpToolException("inputSchema.invalid", "inputSchema cannot be serialized: " + e.getMessage());
        }
        // Exactly 65536 bytes passes; 65537 fails.
        if (bytes > INPUT_SCHEMA_MAX_BYTES) {
            throw new InvalidMcpToolException(
                "inputSchema.too-large",
                "mcp-tool.definition.inputSchema must be <= " + INPUT_SCHEMA_MAX_BYTES + " bytes (got " + bytes + ")"
            );
        }
    }

    /**
     * Why {@code name} cannot be used as a slug ({@link EntityIdSlug#toSlug}), or empty if it can.
     */
    public static Optional<NameProblem> nameProblem(String name) {
        // Blank is checked first, so a whitespace-only name reports MISSING, not
        // NO_LETTER_OR_DIGIT.
        if (name == null || name.isBlank()) return Optional.of(NameProblem.MISSING);
        if (EntityIdSlug.toSlug(name) == null) return Optional.of(NameProblem.NO_LETTER_OR_DIGIT);
        return Optional.empty();
    }

    /**
     * {@link #nameProblem} as an exception.
     */
    public void requireUsableName(String name) {
        // The unchecked exception thrown inside the lambda propagates out of ifPresent to the
        // caller.
        nameProblem(name).ifPresent(problem -> {
            // The switch expression must cover every NameProblem, so a new constant needs a new
            // case here.
            throw switch (problem) {
                case MISSING -> new InvalidMcpToolException("name.required", "Tool name is required.");
                case NO_LETTER_OR_DIGIT -> new InvalidMcpToolException(
                    "name.unusable",
                    "Tool name '" + name + "' needs at least one letter or digit."
                );
            };
        });
    }
}
