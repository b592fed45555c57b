package com.mineza.gamma.module.aim.infra.adapter.automation;

import com.mineza.gamma.module.aim.core.mcp.exception.McpProxyLifecycleException;

import io.gravitee.rest.api.service.exceptions.AbstractManagementException;

import java.util.Locale;
import java.util.Map;

/**
 * Wraps an {@link McpProxyLifecycleException} as a management error answered with HTTP 500.
 *
 * Parameters carry the operation verb, the proxy id and the root cause.
 */
public class McpProxyLifecycleFailedException extends AbstractManagementException {

    public static final String TECHNICAL_CODE = "gamma.mcp.lifecycle.failed";

    private final Map<String, String> parameters;

    public McpProxyLifecycleFailedException(McpProxyLifecycleException cause) {
        super(cause.getMessage(), cause);
        // Map.of rejects null values, so a cause with a null entity id or null cause text makes
        // this constructor throw. Lowercasing with Locale.ROOT keeps the verb the same whatever
        // the JVM's default locale is.
        this.parameters = Map.of(
            "operation", cause.operation().name().toLowerCase(Locale.ROOT),
            "proxy", cause.entityId(),
            "cause", cause.cause()
        );
    }

    @Override
    public int getHttpStatusCode() {
        return 500;
    }

    public String getTechnicalCode() {
        return TECHNICAL_CODE;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }
}
