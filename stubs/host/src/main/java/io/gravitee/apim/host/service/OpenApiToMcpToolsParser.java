// Stand-in for the host's OpenAPI-to-MCP-tools service: one tool per operation of the document (YAML or JSON).
package io.gravitee.apim.host.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import io.gravitee.apim.core.mcp_tool.domain_service.OpenApiToMcpToolsDomainService;
import io.gravitee.apim.core.mcp_tool.model.McpTool;
import io.gravitee.apim.core.mcp_tool.model.McpToolAnnotations;
import io.gravitee.apim.core.mcp_tool.model.McpToolDefinition;
import io.gravitee.apim.core.mcp_tool.model.McpToolGatewayMapping;
import io.gravitee.apim.core.mcp_tool.model.McpToolGatewayMappingHttp;
import io.gravitee.apim.core.mcp_tool.model.OpenApiToMcpToolsResult;
import io.gravitee.apim.core.mcp_tool.model.ParseError;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.springframework.stereotype.Component;

@Component
public class OpenApiToMcpToolsParser implements OpenApiToMcpToolsDomainService {

    private static final ObjectMapper YAML = new ObjectMapper(new YAMLFactory());
    private static final List<String> METHODS = List.of("get", "put", "post", "delete", "patch", "head", "options");

    @Override
    public OpenApiToMcpToolsResult parse(String openApiSpec) {
        JsonNode root;
        try {
            root = YAML.readTree(openApiSpec);
        } catch (Exception e) {
            return new OpenApiToMcpToolsResult(List.of(), List.of(new ParseError("invalidOas", "The OpenAPI document cannot be read: " + e.getMessage())), null);
        }
        if (root == null || !root.isObject() || !(root.has("openapi") || root.has("swagger"))) {
            return new OpenApiToMcpToolsResult(List.of(), List.of(new ParseError("invalidOas", "The document is not an OpenAPI document")), null);
        }
        String description = root.path("info").path("description").asText(root.path("info").path("title").asText(null));
        List<McpTool> tools = new ArrayList<>();
        List<ParseError> errors = new ArrayList<>();
        root.path("paths").fields().forEachRemaining(path -> {
            for (String method : METHODS) {
                JsonNode op = path.getValue().path(method);
                if (op.isObject()) {
                    tools.add(tool(path.getKey(), method, op, path.getValue().path("parameters"), errors));
                }
            }
        });
        return new OpenApiToMcpToolsResult(tools, errors, description);
    }

    private static McpTool tool(String path, String method, JsonNode op, JsonNode pathLevelParameters, List<ParseError> errors) {
        String name = op.path("operationId").asText((method + path).replaceAll("[^A-Za-z0-9]+", "_"));
        Map<String, Object> properties = new LinkedHashMap<>();
        List<String> required = new ArrayList<>();
        List<String> pathParams = new ArrayList<>();
        List<String> queryParams = new ArrayList<>();
        List<String> headers = new ArrayList<>();
        List<JsonNode> parameters = new ArrayList<>();
        pathLevelParameters.forEach(parameters::add);
        op.path("parameters").forEach(parameters::add);
        for (JsonNode parameter : parameters) {
            String parameterName = parameter.path("name").asText();
            switch (parameter.path("in").asText()) {
                case "path" -> pathParams.add(parameterName);
                case "query" -> queryParams.add(parameterName);
                case "header" -> headers.add(parameterName);
                default -> {
                    continue;
                }
            }
            properties.put(parameterName, parameter.has("schema") ? YAML.convertValue(parameter.get("schema"), Map.class) : Map.of("type", "string"));
            if (parameter.path("required").asBoolean(false) || "path".equals(parameter.path("in").asText())) {
                required.add(parameterName);
            }
        }
        String contentType = null;
        var content = op.path("requestBody").path("content");
        if (content.isObject() && content.size() > 0) {
            contentType = content.fieldNames().next();
            JsonNode schema = content.path(contentType).path("schema");
            properties.put("bodySchema", schema.isMissingNode() ? Map.of("type", "object") : YAML.convertValue(schema, Map.class));
            if (op.path("requestBody").path("required").asBoolean(false)) {
                required.add("bodySchema");
            }
        }
        Map<String, Object> inputSchema = new LinkedHashMap<>();
        inputSchema.put("type", "object");
        inputSchema.put("properties", properties);
        if (!required.isEmpty()) {
            inputSchema.put("required", required);
        }
        JsonNode outputSchema = null;
        for (String status : List.of("200", "201")) {
            JsonNode schema = op.path("responses").path(status).path("content").path("application/json").path("schema");
            if (schema.isObject()) {
                outputSchema = schema;
                break;
            }
        }
        String summary = op.path("summary").asText(op.path("description").asText(null));
        boolean readOnly = method.equals("get") || method.equals("head") || method.equals("options");
        var definition = new McpToolDefinition(name, summary, YAML.valueToTree(inputSchema), outputSchema,
            new McpToolAnnotations(summary, readOnly, method.equals("delete"), readOnly || method.equals("put") || method.equals("delete"), true));
        return new McpTool(definition, new McpToolGatewayMapping(new McpToolGatewayMappingHttp(method.toUpperCase(), path, contentType, pathParams, queryParams, headers)));
    }
}
