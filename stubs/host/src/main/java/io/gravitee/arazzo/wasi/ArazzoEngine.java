// Stand-in for the host's type: io.gravitee.arazzo.wasi.ArazzoEngine (runs linear Arazzo workflows of HTTP steps).
package io.gravitee.arazzo.wasi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses an Arazzo document (YAML or JSON), inlines its OpenAPI source descriptions, and runs one workflow's
 * steps in order: each step's operation is found by operationId in the bundled sources, its parameters and
 * request body are resolved from {@code $inputs.*} / {@code $steps.<id>.outputs.*}, the request goes through
 * the given {@link HttpExecutor}, and the step outputs are read from {@code $statusCode} / {@code $response.body[#pointer]}.
 * A step fails on a non-2xx status; the run stops at the first failed step.
 */
public class ArazzoEngine {

    private static final ObjectMapper YAML = new ObjectMapper(new YAMLFactory());
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final List<String> METHODS = List.of("get", "put", "post", "delete", "patch", "head", "options");

    public static ArazzoEngine create() {
        return new ArazzoEngine();
    }

    public ParseResult parse(String document) {
        try {
            JsonNode root = YAML.readTree(document);
            if (root == null || !root.isObject() || !root.has("workflows")) {
                throw new ArazzoException("parse", "not an Arazzo document");
            }
            return new ParseResult(root);
        } catch (IOException e) {
            throw new ArazzoException("parse", e.getMessage());
        }
    }

    public BundleResult bundle(BundleInput input) {
        ObjectNode bundled = input.document().deepCopy();
        ObjectNode sources = bundled.putObject("x-bundled-sources");
        input.sources().forEach((name, content) -> {
            try {
                sources.set(name, YAML.readTree(content));
            } catch (IOException e) {
                throw new ArazzoException("bundle", "source " + name + ": " + e.getMessage());
            }
        });
        return new BundleResult(bundled);
    }

    public WorkflowResult execute(RunInput input, HttpExecutor executor) {
        long start = System.currentTimeMillis();
        JsonNode workflow = null;
        for (JsonNode candidate : input.document().path("workflows")) {
            if (input.workflowId() == null || input.workflowId().equals(candidate.path("workflowId").asText())) {
                workflow = candidate;
                break;
            }
        }
        if (workflow == null) {
            throw new ArazzoException("workflow", "unknown workflow " + input.workflowId());
        }
        ObjectNode context = JsonNodeFactory.instance.objectNode();
        context.set("inputs", JSON.valueToTree(input.inputs()));
        ObjectNode stepsContext = context.putObject("steps");
        List<StepResult> results = new ArrayList<>();
        String workflowId = workflow.path("workflowId").asText();
        for (JsonNode step : workflow.path("steps")) {
            StepResult result = runStep(input.document(), step, context, executor);
            results.add(result);
            stepsContext.putObject(result.stepId()).set("outputs", result.outputs());
            if (!result.success()) {
                return new WorkflowResult(workflowId, false, JsonNodeFactory.instance.objectNode(), results, result.errorMessage(),
                    System.currentTimeMillis() - start);
            }
        }
        ObjectNode outputs = JsonNodeFactory.instance.objectNode();
        workflow.path("outputs").fields().forEachRemaining(e -> outputs.set(e.getKey(), resolve(e.getValue(), context, null)));
        return new WorkflowResult(workflowId, true, outputs, results, null, System.currentTimeMillis() - start);
    }

    private StepResult runStep(JsonNode document, JsonNode step, JsonNode context, HttpExecutor executor) {
        long start = System.currentTimeMillis();
        String stepId = step.path("stepId").asText();
        String operationId = step.path("operationId").asText();
        String opName = operationId.contains(".") ? operationId.substring(operationId.lastIndexOf('.') + 1) : operationId;
        Operation op = findOperation(document.path("x-bundled-sources"), opName);
        if (op == null) {
            return new StepResult(stepId, false, null, null, null, null, Map.of(), JsonNodeFactory.instance.objectNode(),
                "operation " + operationId + " not found", 0);
        }
        String path = op.path();
        StringBuilder query = new StringBuilder();
        Map<String, String> headers = new LinkedHashMap<>();
        for (JsonNode parameter : step.path("parameters")) {
            String name = parameter.path("name").asText();
            String value = resolve(parameter.path("value"), context, null).asText();
            switch (parameter.path("in").asText("query")) {
                case "path" -> path = path.replace("{" + name + "}", URLEncoder.encode(value, StandardCharsets.UTF_8));
                case "header" -> headers.put(name, value);
                default -> query.append(query.isEmpty() ? "?" : "&").append(name).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
            }
        }
        String body = null;
        if (step.path("requestBody").has("payload")) {
            body = resolve(step.path("requestBody").path("payload"), context, null).toString();
            headers.putIfAbsent("Content-Type", step.path("requestBody").path("contentType").asText("application/json"));
        }
        String url = op.baseUrl() + path + query;
        HttpResponse response;
        try {
            response = executor.execute(new HttpRequest(op.method().toUpperCase(), url, headers, body, 30));
        } catch (IOException e) {
            return new StepResult(stepId, false, null, url, op.method().toUpperCase(), null, Map.of(), JsonNodeFactory.instance.objectNode(),
                e.getMessage(), System.currentTimeMillis() - start);
        }
        JsonNode responseBody = readBody(response.body());
        ObjectNode outputs = JsonNodeFactory.instance.objectNode();
        ObjectNode stepScope = JsonNodeFactory.instance.objectNode();
        stepScope.put("statusCode", response.statusCode());
        stepScope.set("body", responseBody);
        step.path("outputs").fields().forEachRemaining(e -> outputs.set(e.getKey(), resolve(e.getValue(), context, stepScope)));
        boolean success = response.statusCode() >= 200 && response.statusCode() < 300;
        return new StepResult(stepId, success, response.statusCode(), url, op.method().toUpperCase(), responseBody,
            response.headers(), outputs, success ? null : "HTTP " + response.statusCode(), System.currentTimeMillis() - start);
    }

    private record Operation(String baseUrl, String path, String method) {}

    private static Operation findOperation(JsonNode sources, String operationId) {
        for (JsonNode source : sources) {
            String baseUrl = source.path("servers").path(0).path("url").asText("");
            Iterator<Map.Entry<String, JsonNode>> paths = source.path("paths").fields();
            while (paths.hasNext()) {
                var path = paths.next();
                for (String method : METHODS) {
                    if (operationId.equals(path.getValue().path(method).path("operationId").asText(null))) {
                        return new Operation(baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl, path.getKey(), method);
                    }
                }
            }
        }
        return null;
    }

    private static JsonNode readBody(String body) {
        if (body == null || body.isBlank()) {
            return JsonNodeFactory.instance.nullNode();
        }
        try {
            return JSON.readTree(body);
        } catch (IOException e) {
            return JsonNodeFactory.instance.textNode(body);
        }
    }

    /** Resolves runtime expressions in a value: strings starting with {@code $} are looked up, objects and arrays recursively. */
    private static JsonNode resolve(JsonNode value, JsonNode context, JsonNode response) {
        if (value.isObject()) {
            ObjectNode copy = JsonNodeFactory.instance.objectNode();
            value.fields().forEachRemaining(e -> copy.set(e.getKey(), resolve(e.getValue(), context, response)));
            return copy;
        }
        if (value.isArray()) {
            var copy = JsonNodeFactory.instance.arrayNode();
            value.forEach(v -> copy.add(resolve(v, context, response)));
            return copy;
        }
        if (!value.isTextual() || !value.asText().startsWith("$")) {
            return value;
        }
        String expression = value.asText();
        if (response != null && expression.equals("$statusCode")) {
            return response.path("statusCode");
        }
        if (response != null && expression.startsWith("$response.body")) {
            String pointer = expression.substring("$response.body".length());
            return pointer.startsWith("#") ? response.path("body").at(pointer.substring(1)) : response.path("body");
        }
        JsonNode node = context;
        for (String part : expression.substring(1).split("\\.")) {
            node = node.path(part);
        }
        return node;
    }
}
