package com.mineza.gamma.authorization.rest.dto;

import jakarta.validation.constraints.NotBlank;

import java.util.Map;

/** One query: engine references such as {@code User::"alice"}, plus the request context. */
public record AuthzEvaluateCell(@NotBlank String principal, @NotBlank String action, @NotBlank String resource, Map<String, Object> context) {}
