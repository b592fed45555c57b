/*
 * Converts the core tool-capability model into REST response records by walking it top-down. The
 * public entry maps the capability set. Each generated tool splits into its definition, with its
 * annotations, and its gateway HTTP mapping. Each generation error becomes a key/message pair. The
 * private helpers are stateless and called only along that chain, so the response shape mirrors
 * the model one-to-one. Schemas, parameter collections and headers are handed over exactly as the
 * model accessors return them.
 */
package com.mineza.gamma.module.aim.rest.resource.mapper.tool;

import com.mineza.gamma.module.aim.core.tool.model.ApiToolCapabilities;
import com.mineza.gamma.module.aim.core.tool.model.CapabilityGenerationError;
import com.mineza.gamma.module.aim.core.tool.model.GeneratedMcpTool;
import com.mineza.gamma.module.aim.core.tool.model.GeneratedMcpToolDefinition;
import com.mineza.gamma.module.aim.core.tool.model.McpToolAnnotations;
import com.mineza.gamma.module.aim.core.tool.model.McpToolGatewayMapping;
import com.mineza.gamma.module.aim.core.tool.model.McpToolGatewayMappingHttp;
import com.mineza.gamma.module.aim.rest.resource.dto.tool.ApiToolCapabilitiesResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.tool.CapabilityGenerationErrorResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.tool.GeneratedMcpToolDefinitionResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.tool.GeneratedMcpToolResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.tool.McpToolAnnotationsResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.tool.McpToolGatewayMappingHttpResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.tool.McpToolGatewayMappingResponse;

public final class ApiToolCapabilitiesDtoMapper {

    /**
     * Not instantiable, since all mapping goes through static methods.
     */
    private ApiToolCapabilitiesDtoMapper() {}

    /**
     * Tools and errors keep their source order and are collected with Stream.toList into
     * unmodifiable lists. An empty list gives an empty list, but a null list would throw
     * NullPointerException at stream().
     */
    public static ApiToolCapabilitiesResponse toDto(ApiToolCapabilities capabilities) {
        return new ApiToolCapabilitiesResponse(
                capabilities.apiId(),
                capabilities.serverDescription(),
                capabilities.tools().stream().map(ApiToolCapabilitiesDtoMapper::toToolDto).toList(),
                capabilities.errors().stream().map(ApiToolCapabilitiesDtoMapper::toErrorDto).toList()
        );
    }

    /**
     * Both parts are required here. A null gatewayMapping fails when it is dereferenced, whereas
     * null annotations are tolerated further down.
     */
    private static GeneratedMcpToolResponse toToolDto(GeneratedMcpTool tool) {
        return new GeneratedMcpToolResponse(
                toDefinitionDto(tool.toolDefinition()),
                toGatewayMappingDto(tool.gatewayMapping())
        );
    }

    private static GeneratedMcpToolDefinitionResponse toDefinitionDto(GeneratedMcpToolDefinition definition) {
        return new GeneratedMcpToolDefinitionResponse(
                definition.name(),
                definition.description(),
                definition.inputSchema(),
                definition.outputSchema(),
                toAnnotationsDto(definition.annotations())
        );
    }

    /**
     * Annotations are optional: a null input leaves the annotations field of the definition
     * response null instead of creating an empty object.
     */
    private static McpToolAnnotationsResponse toAnnotationsDto(McpToolAnnotations annotations) {
        if (annotations == null) {
            return null;
        }
        return new McpToolAnnotationsResponse(
                annotations.title(),
                annotations.readOnlyHint(),
                annotations.destructiveHint(),
                annotations.idempotentHint(),
                annotations.openWorldHint()
        );
    }

    /**
     * HTTP is the only mapping branch, and mapping.http() must be non-null because
     * toHttpMappingDto reads its fields directly.
     */
    private static McpToolGatewayMappingResponse toGatewayMappingDto(McpToolGatewayMapping mapping) {
        return new McpToolGatewayMappingResponse(
                toHttpMappingDto(mapping.http())
        );
    }

    private static McpToolGatewayMappingHttpResponse toHttpMappingDto(McpToolGatewayMappingHttp http) {
        return new McpToolGatewayMappingHttpResponse(
                http.method(),
                http.path(),
                http.contentType(),
                http.pathParams(),
                http.queryParams(),
                http.headers()
        );
    }

    private static CapabilityGenerationErrorResponse toErrorDto(CapabilityGenerationError error) {
        return new CapabilityGenerationErrorResponse(error.key(), error.message());
    }
}
