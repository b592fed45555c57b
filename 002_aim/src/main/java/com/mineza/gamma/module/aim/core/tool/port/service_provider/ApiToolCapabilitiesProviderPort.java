/*
 * Declares the outbound port that turns a list of API ids into their tool capabilities for one
 * execution context.
 */
package com.mineza.gamma.module.aim.core.tool.port.service_provider;

import com.mineza.gamma.module.aim.core.tool.model.ApiToolCapabilities;

import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

public interface ApiToolCapabilitiesProviderPort {
    List<ApiToolCapabilities> generate(ExecutionContext executionContext, List<String> apiIds);
}
