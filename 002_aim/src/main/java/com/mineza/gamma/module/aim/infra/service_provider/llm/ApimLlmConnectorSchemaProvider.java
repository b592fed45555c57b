/*
 * Assembles the LLM proxy configuration schema from the connector plugin services. It combines the
 * endpoint connector schema, the entrypoint connector schema and the endpoint shared configuration
 * schema, all looked up under one plugin id.
 */
package com.mineza.gamma.module.aim.infra.service_provider.llm;

import com.mineza.gamma.module.aim.core.llm.model.LlmProxyConfigurationSchema;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmConnectorSchemaPort;

import io.gravitee.rest.api.service.v4.EndpointConnectorPluginService;
import io.gravitee.rest.api.service.v4.EntrypointConnectorPluginService;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ApimLlmConnectorSchemaProvider implements LlmConnectorSchemaPort {

    /**
     * Package-private, so other code in this package can use the same plugin id.
     */
    static final String LLM_PROXY_PLUGIN_ID = "llm-proxy";

    private final EndpointConnectorPluginService endpointConnectorPluginService;
    private final EntrypointConnectorPluginService entrypointConnectorPluginService;

    @Override
    public LlmProxyConfigurationSchema get() {
        return new LlmProxyConfigurationSchema(
            endpointConnectorPluginService.getSchema(LLM_PROXY_PLUGIN_ID),
            entrypointConnectorPluginService.getSchema(LLM_PROXY_PLUGIN_ID),
            endpointConnectorPluginService.getSharedConfigurationSchema(LLM_PROXY_PLUGIN_ID)
        );
    }
}
