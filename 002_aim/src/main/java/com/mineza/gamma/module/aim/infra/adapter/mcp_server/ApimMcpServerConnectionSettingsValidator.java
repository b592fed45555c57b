/*
 * Checks MCP server connection settings by passing them to the tools-mcp endpoint connector's
 * shared-configuration validation, and returns the configuration that validation gives back,
 * parsed into a map. The settings go from map to JSON string, through the connector, then from
 * JSON back to map. Validation rejections and JSON errors both become InvalidMcpServerException
 * with the key mcp-server.connection-settings.invalid, and any other exception passes through
 * unchanged.
 */
package com.mineza.gamma.module.aim.infra.adapter.mcp_server;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.mcp_server.exception.InvalidMcpServerException;
import com.mineza.gamma.module.aim.core.mcp_server.port.service_provider.McpServerConnectionSettingsValidator;

import io.gravitee.rest.api.model.v4.connector.ConnectorPluginEntity;
import io.gravitee.rest.api.service.exceptions.InvalidDataException;
import io.gravitee.rest.api.service.v4.EndpointConnectorPluginService;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Validates an MCP server connection's settings against the APIM {@code tools-mcp} endpoint
 * connector. Resolves the connector plugin via {@link EndpointConnectorPluginService} and delegates
 * to its {@code validateSharedConfiguration}.
 */
@Component
@RequiredArgsConstructor
public class ApimMcpServerConnectionSettingsValidator implements McpServerConnectionSettingsValidator {

    static final String TOOLS_MCP_CONNECTOR = "tools-mcp";

    /**
     * The anonymous subclass keeps the full generic type, so Jackson reads the validated JSON as
     * Map<String, Object> and not as a raw type.
     */
    private static final TypeReference<Map<String, Object>> SETTINGS = new TypeReference<>() {
    };

    private final EndpointConnectorPluginService endpointConnectorPluginService;

    private final ObjectMapper json = new ObjectMapper();

    @Override
    public Map<String, Object> validate(Map<String, Object> settings) {
        try {
            final ConnectorPluginEntity connector = endpointConnectorPluginService.findById(TOOLS_MCP_CONNECTOR);
            final var validated = endpointConnectorPluginService.validateSharedConfiguration(
                    connector,
                    json.writeValueAsString(settings)
            );
            // The caller receives the connector's returned configuration, not the input map, so
            // any change the validation made reaches the caller.
            return json.readValue(validated, SETTINGS);
        } catch (final InvalidDataException e) {
            throw new InvalidMcpServerException("mcp-server.connection-settings.invalid",
                    "Invalid connection settings: " + e.getMessage());
        } catch (final JsonProcessingException e) {
            throw new InvalidMcpServerException("mcp-server.connection-settings.invalid",
                    "Connection settings are not valid JSON");
        }
    }

}
