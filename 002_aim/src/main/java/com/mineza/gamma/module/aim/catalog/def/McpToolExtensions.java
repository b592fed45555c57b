package com.mineza.gamma.module.aim.catalog.def;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.math.BigDecimal;

import org.jspecify.annotations.Nullable;

/**
 * Extensions on an MCP tool entry. Optional.
 *
 * @param referenceCost optional per-tool flat cost. May be {@code null}.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record McpToolExtensions(@Nullable BigDecimal referenceCost, @Nullable McpToolGatewayMapping gatewayMapping) {}
