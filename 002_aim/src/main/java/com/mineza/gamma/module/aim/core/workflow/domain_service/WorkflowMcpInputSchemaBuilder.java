/*
 * Builds an MCP tool input schema from Arazzo YAML. It copies the inputs map of the first workflow
 * and then makes sure the keys type and properties are present.
 */
package com.mineza.gamma.module.aim.core.workflow.domain_service;

import io.gravitee.apim.core.DomainService;
import io.gravitee.apim.core.exception.ValidationDomainException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.snakeyaml.engine.v2.exceptions.YamlEngineException;

/** Turns the first workflow's Arazzo {@code inputs} (a JSON Schema) into the MCP tool's input schema. */
@DomainService
public class WorkflowMcpInputSchemaBuilder {

    public Map<String, Object> buildInputSchema(String draftArazzo) {
        Object parsed;
        // A YAML parse error becomes a ValidationDomainException, so the caller gets a domain
        // error and not a parser exception.
        try {
            parsed = ArazzoYaml.load(draftArazzo);
        } catch (YamlEngineException e) {
            throw new ValidationDomainException("Invalid Arazzo YAML: " + e.getMessage());
        }
        Map<String, Object> schema = new LinkedHashMap<>();
        // Every link must match: a map root, a non-empty workflows list, a map as the first
        // workflow, and a map under inputs. A null result or any mismatch leaves the schema empty,
        // and no error is raised.
        if (parsed instanceof Map<?, ?> root
                && root.get("workflows") instanceof List<?> workflows
                && !workflows.isEmpty()
                && workflows.getFirst() instanceof Map<?, ?> workflow
                && workflow.get("inputs") instanceof Map<?, ?> inputs) {
            // Keys go through String.valueOf, so non-string YAML keys such as numbers become text.
            // Values are copied as they stand.
            inputs.forEach((k, v) -> schema.put(String.valueOf(k), v));
        }
        // putIfAbsent keeps any type or properties the inputs already define. With no inputs at
        // all, the result is {type: object, properties: {}}.
        schema.putIfAbsent("type", "object");
        schema.putIfAbsent("properties", Map.of());
        return schema;
    }
}
