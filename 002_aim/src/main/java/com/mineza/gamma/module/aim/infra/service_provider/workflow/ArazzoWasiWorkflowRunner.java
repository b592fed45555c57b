/*
 * Runs an Arazzo workflow in an embedded WebAssembly engine. The YAML is parsed, bundled with the
 * supplied OpenAPI sources, then executed with the command's inputs. Every HTTP call the engine
 * makes comes back through executeHttp. That method adds the auth headers of the longest gateway
 * base URL that matches the request and sends it with the shared JDK HttpClient. Cookie and
 * authorization headers are removed from responses before the engine sees them. The engine result
 * is then copied into the module's own result records. One engine is created lazily and reused by
 * all calls.
 */
package com.mineza.gamma.module.aim.infra.service_provider.workflow;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.workflow.domain_service.WorkflowAuthHeaderResolver;
import com.mineza.gamma.module.aim.core.workflow.model.WorkflowExecutionResult;
import com.mineza.gamma.module.aim.core.workflow.model.WorkflowExecutionStepResult;
import com.mineza.gamma.module.aim.core.workflow.model.WorkflowSourceDocument;
import com.mineza.gamma.module.aim.core.workflow.port.service_provider.WorkflowArazzoRunnerPort;

import io.gravitee.apim.core.exception.TechnicalDomainException;
import io.gravitee.arazzo.wasi.ArazzoEngine;
import io.gravitee.arazzo.wasi.ArazzoException;
import io.gravitee.arazzo.wasi.BundleInput;
import io.gravitee.arazzo.wasi.BundleResult;
import io.gravitee.arazzo.wasi.HttpExecutor;
import io.gravitee.arazzo.wasi.HttpRequest;
import io.gravitee.arazzo.wasi.HttpResponse;
import io.gravitee.arazzo.wasi.ParseResult;
import io.gravitee.arazzo.wasi.RunInput;
import io.gravitee.arazzo.wasi.StepResult;
import io.gravitee.arazzo.wasi.WorkflowResult;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Embedded Arazzo WebAssembly implementation of {@link WorkflowArazzoRunnerPort}.
 * <p>
 * Uses the gravitee-arazzo.wasi Java API directly (no CLI, no subprocess).
 */
public class ArazzoWasiWorkflowRunner implements WorkflowArazzoRunnerPort {

    private static final Logger log = NodeLoggerFactory.getLogger(ArazzoWasiWorkflowRunner.class);

    private final ObjectMapper objectMapper;
    /**
     * A single client serves every outbound workflow request, with a 30-second connect timeout and
     * normal redirect following.
     */
    private final HttpClient httpClient;
    /**
     * Set on first use by engine(). It is volatile so the double-checked lock publishes a fully
     * built engine to other threads.
     */
    private volatile ArazzoEngine engine;

    public ArazzoWasiWorkflowRunner(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(30))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    /**
     * The unlocked read keeps the common path free of locks. The second read inside the lock stops
     * two threads that both saw null from each creating an engine.
     */
    private ArazzoEngine engine() {
        ArazzoEngine local = engine;
        if (local == null) {
            synchronized (this) {
                local = engine;
                if (local == null) {
                    local = ArazzoEngine.create();
                    engine = local;
                }
            }
        }
        return local;
    }

    @Override
    public WorkflowExecutionResult execute(Command command) {
        try {
            // 1. Parse Arazzo YAML
            ParseResult parsed = engine().parse(command.arazzoYaml());
            // A parse that returns no document counts as a failure even when no ArazzoException
            // was thrown.
            if (parsed.document() == null) {
                throw new TechnicalDomainException("Failed to parse Arazzo document for execution");
            }

            // 2. Bundle sources
            BundleInput.Builder bundleBuilder = BundleInput.builder().document(parsed.document());
            // Each OpenAPI source is registered under its sourceRef so the bundler can resolve it.
            for (WorkflowSourceDocument source : command.sources()) {
                bundleBuilder.source(source.sourceRef(), source.openApiContent());
            }
            BundleResult bundled = engine().bundle(bundleBuilder.build());
            if (bundled.bundledDocument() == null) {
                throw new TechnicalDomainException("Failed to bundle workflow sources for execution");
            }

            // 3. Execute with RunInput
            RunInput.Builder runBuilder = RunInput.builder()
                    .document(bundled.bundledDocument())
                    .workflowId(command.workflowId());

            // Wrap each input value in JsonNode
            command.inputs().forEach((key, value) ->
                    runBuilder.input(key, objectMapper.valueToTree(value)));

            // 4. HTTP executor that injects auth headers
            HttpExecutor executor = request -> executeHttp(request, command.authHeadersByGatewayBaseUrl());

            // 5. Run workflow
            WorkflowResult result = engine().execute(runBuilder.build(), executor);

            return toExecutionResult(result);
        } catch (ArazzoException e) {
            // Engine failures are logged with their stack trace and rethrown as
            // TechnicalDomainException carrying the engine's message.
            log.error("Workflow execution failed", e);
            throw new TechnicalDomainException("Workflow execution failed: " + e.getMessage());
        }
    }

    /**
     * Auth headers are put after the engine's own headers, so when a key is spelled the same way
     * the gateway header replaces the engine's value.
     */
    private HttpResponse executeHttp(HttpRequest request, Map<String, Map<String, String>> authHeadersByGatewayBaseUrl) throws IOException {
        Map<String, String> headers = new LinkedHashMap<>();
        if (request.headers() != null) {
            headers.putAll(request.headers());
        }
        headers.putAll(resolveAuthHeaders(request.url(), authHeadersByGatewayBaseUrl));

        // A null or non-positive timeoutSeconds falls back to 30 seconds. For example, null or 0
        // gives 30, and 10 gives 10.
        java.net.http.HttpRequest.Builder builder = java.net.http.HttpRequest.newBuilder()
                .uri(URI.create(request.url()))
                .timeout(Duration.ofSeconds(request.timeoutSeconds() != null && request.timeoutSeconds() > 0 ? request.timeoutSeconds() : 30));

        headers.forEach(builder::header);

        // The method is upper-cased and defaults to GET, so "post" goes out as POST.
        String method = request.method() != null ? request.method().toUpperCase() : "GET";
        // A null or whitespace-only body is sent as no body at all.
        if (request.body() != null && !request.body().isBlank()) {
            builder.method(method, java.net.http.HttpRequest.BodyPublishers.ofString(request.body()));
        } else {
            builder.method(method, java.net.http.HttpRequest.BodyPublishers.noBody());
        }

        try {
            java.net.http.HttpResponse<String> response = httpClient.send(builder.build(), java.net.http.HttpResponse.BodyHandlers.ofString());

            // Multiple values for one header are joined with commas, and internal headers are
            // dropped. The merge function keeps the first value.
            Map<String, String> responseHeaders = response.headers().map().entrySet().stream()
                    .filter(e -> !isInternalHeader(e.getKey()))
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> String.join(",", e.getValue()), (a, b) -> a, LinkedHashMap::new));

            return new HttpResponse(response.statusCode(), responseHeaders, response.body());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    /**
     * A null name, set-cookie, cookie and authorization count as internal, compared
     * case-insensitively, so they are never passed back to the engine.
     */
    private static boolean isInternalHeader(String name) {
        if (name == null) {
            return true;
        }
        String lower = name.toLowerCase();
        return lower.equals("set-cookie") || lower.equals("cookie") || lower.equals("authorization");
    }

    /**
     * Finds the auth headers for the given request URL by identifying the most specific matching gateway base URL.
     * Matches on exact base URL equality or a following "/" segment, avoiding partial-segment matches such as
     * {@code /api} matching {@code /api-admin}.
     */
    static Map<String, String> resolveAuthHeaders(String requestUrl,
                                                   Map<String, Map<String, String>> authHeadersByGatewayBaseUrl) {
        // A null URL or an empty mapping gives an empty map, never null.
        if (requestUrl == null || authHeadersByGatewayBaseUrl.isEmpty()) {
            return Map.of();
        }
        // The request URL and each key go through the same normalisation, so matchesGatewayBase
        // compares like with like.
        String normalizedRequest = WorkflowAuthHeaderResolver.normalizeBaseUrl(requestUrl);
        // Starting from the empty string lets any non-blank matching base win. A strictly longer
        // match replaces a shorter one, and on a tie the first in iteration order stays. For
        // example, with normalised bases .../api and .../api/v2 and request .../api/v2/pets, both
        // match and .../api/v2 wins.
        String bestMatch = "";
        Map<String, String> bestHeaders = Map.of();
        for (Map.Entry<String, Map<String, String>> entry : authHeadersByGatewayBaseUrl.entrySet()) {
            String base = WorkflowAuthHeaderResolver.normalizeBaseUrl(entry.getKey());
            if (!base.isBlank() && matchesGatewayBase(normalizedRequest, base) && base.length() > bestMatch.length()) {
                bestMatch = base;
                bestHeaders = entry.getValue();
            }
        }
        // A null header map stored for the winning base becomes an empty map. Otherwise a copy is
        // returned, so changes by the caller do not reach the configured map.
        return bestHeaders != null ? new HashMap<>(bestHeaders) : Map.of();
    }

    /**
     * Returns {@code true} if the request URL starts with the given base URL at a segment boundary.
     * Requires an exact match or a following "/" so that {@code /api} does not match {@code /api-admin}.
     * Both arguments must be pre-normalized with {@link WorkflowAuthHeaderResolver#normalizeBaseUrl}.
     */
    static boolean matchesGatewayBase(String requestUrl, String base) {
        return requestUrl.equals(base) || requestUrl.startsWith(base + "/");
    }

    /**
     * Step results keep the engine's order. Every other field is copied across unchanged.
     */
    private WorkflowExecutionResult toExecutionResult(WorkflowResult result) {
        List<WorkflowExecutionStepResult> steps = result.stepResults().stream()
                .map(this::toStepResult)
                .toList();

        return new WorkflowExecutionResult(
                result.workflowId(),
                result.success(),
                result.outputs(),
                steps,
                result.errorMessage(),
                result.durationMs()
        );
    }

    private WorkflowExecutionStepResult toStepResult(StepResult step) {
        JsonNode responseBody = step.responseBody();
        JsonNode outputs = step.outputs();
        return new WorkflowExecutionStepResult(
                step.stepId(),
                step.success(),
                step.statusCode(),
                step.requestUrl(),
                step.requestMethod(),
                responseBody,
                step.responseHeaders(),
                outputs,
                step.errorMessage(),
                step.durationMs()
        );
    }
}
