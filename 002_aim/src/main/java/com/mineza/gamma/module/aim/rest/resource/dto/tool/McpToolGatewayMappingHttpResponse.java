package com.mineza.gamma.module.aim.rest.resource.dto.tool;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The HTTP gateway mapping: method, path, content type, and the split of
 * arguments into path parameters, query parameters and headers. Null values
 * are omitted from the serialized output.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record McpToolGatewayMappingHttpResponse(String method, String path, @Nullable String contentType, List<String> pathParams,
		List<String> queryParams, List<String> headers) {
}
