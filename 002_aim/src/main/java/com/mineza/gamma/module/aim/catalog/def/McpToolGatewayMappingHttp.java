package com.mineza.gamma.module.aim.catalog.def;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The http-detail group of a {@link McpToolGatewayMapping}: method, path, content type,
 * path/query parameter lists and headers. {@code contentType} may be {@code null}.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record McpToolGatewayMappingHttp(
        String method,
        String path,
        @Nullable String contentType,
        List<String> pathParams,
        List<String> queryParams,
        List<String> headers) {}
