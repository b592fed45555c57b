/*
 * Turns each requested API into an ApiToolCapabilities record carrying its id, server description,
 * generated tools and errors. Each API goes through the same steps: find the spec text through the
 * lookup, parse it into APIM tools, check every tool's schema references against that same text,
 * then copy the accepted tools into the core model. APIs are processed one after another and share
 * no mutable state; all converters are static and stateless.
 */
package com.mineza.gamma.module.aim.infra.service_provider.tool;

import com.mineza.gamma.module.aim.core.tool.model.ApiToolCapabilities;
import com.mineza.gamma.module.aim.core.tool.model.CapabilityGenerationError;
import com.mineza.gamma.module.aim.core.tool.model.GeneratedMcpTool;
import com.mineza.gamma.module.aim.core.tool.model.GeneratedMcpToolDefinition;
import com.mineza.gamma.module.aim.core.tool.model.McpToolAnnotations;
import com.mineza.gamma.module.aim.core.tool.model.McpToolGatewayMapping;
import com.mineza.gamma.module.aim.core.tool.model.McpToolGatewayMappingHttp;
import com.mineza.gamma.module.aim.core.tool.port.service_provider.ApiToolCapabilitiesProviderPort;

import io.gravitee.apim.core.mcp_tool.domain_service.OpenApiToMcpToolsDomainService;
import io.gravitee.apim.core.mcp_tool.model.McpTool;
import io.gravitee.apim.core.mcp_tool.model.McpToolDefinition;
import io.gravitee.apim.core.mcp_tool.model.OpenApiToMcpToolsResult;
import io.gravitee.apim.core.mcp_tool.model.ParseError;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Adapter implementing the tool-generation port: for each API it finds the OpenAPI specification via
 * {@link ApimApiOpenApiSpecLookup}, parses it with the APIM {@link OpenApiToMcpToolsDomainService}, and converts the
 * APIM types into their {@code core.tool.model.*} shape. When a parsed tool
 * references a component schema the spec cannot resolve, the whole tool is excluded and reported as a
 * {@link CapabilityGenerationError}.
 */
@Component
@RequiredArgsConstructor
public class ApimApiToolCapabilitiesProvider implements ApiToolCapabilitiesProviderPort {

    private static final String MISSING_OAS_MESSAGE = "API has no OpenAPI documentation page";
    private static final String NO_OPERATIONS_MESSAGE = "API OpenAPI documentation defines no operations";

    private final ApimApiOpenApiSpecLookup openApiSpecLookup;
    private final OpenApiToMcpToolsDomainService openApiToMcpToolsDomainService;

    @Override
    public List<ApiToolCapabilities> generate(ExecutionContext executionContext, List<String> apiIds) {
        // The environment id is read once from the context and reused for every API in the batch.
        String environmentId = executionContext.getEnvironmentId();
        // Yields one result per input id, in input order; a repeated id is processed again and
        // appears twice.
        return apiIds.stream().map(apiId -> generateForApi(environmentId, apiId)).toList();
    }

    private ApiToolCapabilities generateForApi(String environmentId, String apiId) {
        Optional<String> openApiSpec = openApiSpecLookup.findOpenApiSpec(environmentId, apiId);
        // Without a spec, parsing is skipped and the result has a null server description, no
        // tools and the single "missingOas" error.
        if (openApiSpec.isEmpty()) {
            return new ApiToolCapabilities(
                apiId,
                null,
                List.of(),
                List.of(new CapabilityGenerationError("missingOas", MISSING_OAS_MESSAGE))
            );
        }

        // The spec text is parsed here and read again below to build the reference index, so both
        // steps see the same document.
        OpenApiToMcpToolsResult parsed = openApiToMcpToolsDomainService.parse(openApiSpec.get());
        // Parse errors take precedence: they are surfaced below rather than masked as "defines no operations".
        if (parsed.result().isEmpty() && parsed.errors().isEmpty()) {
            // For example, a spec with servers but an empty paths section that parses without
            // errors ends here, keeping its server description but reporting "noOperations".
            return new ApiToolCapabilities(
                apiId,
                parsed.serverDescription(),
                List.of(),
                List.of(new CapabilityGenerationError("noOperations", NO_OPERATIONS_MESSAGE))
            );
        }

        // Copied into a mutable list because errors for unresolved references are appended after
        // the parse errors, which therefore come first.
        List<CapabilityGenerationError> errors = new ArrayList<>(parsed.errors().stream().map(ApimApiToolCapabilitiesProvider::toError).toList());
        // The reference index is built once from the raw spec and shared by every tool of this
        // API.
        OpenApiSchemaReferences references = OpenApiSchemaReferences.of(openApiSpec.get());
        List<GeneratedMcpTool> tools = new ArrayList<>();
        for (McpTool tool : parsed.result()) {
            // Input and output schemas are both checked; a tool with any unresolved reference is
            // dropped entirely, not trimmed.
            Set<String> unresolved = unresolvedReferences(tool.toolDefinition(), references);
            if (unresolved.isEmpty()) {
                tools.add(toTool(tool));
            } else {
                errors.add(unresolvedReferencesError(tool.toolDefinition().name(), unresolved));
            }
        }
        // List.copyOf returns unmodifiable lists, so callers cannot alter the result after it is
        // built.
        return new ApiToolCapabilities(apiId, parsed.serverDescription(), List.copyOf(tools), List.copyOf(errors));
    }

    private static Set<String> unresolvedReferences(McpToolDefinition def, OpenApiSchemaReferences references) {
        // The LinkedHashSet keeps first-seen order and reports a reference used by both schemas
        // only once.
        Set<String> unresolved = new LinkedHashSet<>(references.unresolved(def.inputSchema()));
        unresolved.addAll(references.unresolved(def.outputSchema()));
        return unresolved;
    }

    private static CapabilityGenerationError unresolvedReferencesError(String toolName, Set<String> unresolved) {
        // For example, a tool named listPets with unresolved references A and B yields "listPets:
        // unresolved references A, B"; with only A it yields "listPets: unresolved reference A".
        String noun = unresolved.size() == 1 ? "reference" : "references";
        return new CapabilityGenerationError("invalidRefs", toolName + ": unresolved " + noun + " " + String.join(", ", unresolved));
    }

    private static GeneratedMcpTool toTool(McpTool tool) {
        return new GeneratedMcpTool(toDefinition(tool.toolDefinition()), toGatewayMapping(tool.gatewayMapping()));
    }

    private static GeneratedMcpToolDefinition toDefinition(McpToolDefinition def) {
        return new GeneratedMcpToolDefinition(
            def.name(),
            def.description(),
            def.inputSchema(),
            def.outputSchema(),
            toAnnotations(def.annotations())
        );
    }

    private static McpToolAnnotations toAnnotations(io.gravitee.apim.core.mcp_tool.model.McpToolAnnotations annotations) {
        // Absent annotations stay null in the core model instead of becoming an empty annotations
        // object.
        if (annotations == null) {
            return null;
        }
        return new McpToolAnnotations(
            annotations.title(),
            annotations.readOnlyHint(),
            annotations.destructiveHint(),
            annotations.idempotentHint(),
            annotations.openWorldHint()
        );
    }

    private static McpToolGatewayMapping toGatewayMapping(io.gravitee.apim.core.mcp_tool.model.McpToolGatewayMapping gatewayMapping) {
        return new McpToolGatewayMapping(toHttp(gatewayMapping.http()));
    }

    private static McpToolGatewayMappingHttp toHttp(io.gravitee.apim.core.mcp_tool.model.McpToolGatewayMappingHttp http) {
        return new McpToolGatewayMappingHttp(
            http.method(),
            http.path(),
            http.contentType(),
            nullSafe(http.pathParams()),
            nullSafe(http.queryParams()),
            nullSafe(http.headers())
        );
    }

    private static CapabilityGenerationError toError(ParseError e) {
        return new CapabilityGenerationError(e.key(), e.message());
    }

    /**
     * Missing parameter or header lists become empty lists, so the core mapping never carries null
     * for them.
     */
    private static List<String> nullSafe(List<String> list) {
        return list == null ? List.of() : list;
    }
}
