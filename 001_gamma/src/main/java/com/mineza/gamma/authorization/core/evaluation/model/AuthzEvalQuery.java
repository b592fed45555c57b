package com.mineza.gamma.authorization.core.evaluation.model;

import java.util.Map;

/** One authorization question: engine references such as {@code User::"alice"} and the request context. */
public record AuthzEvalQuery(String principal, String action, String resource, Map<String, Object> context) {}
