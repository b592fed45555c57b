/*
 * Discovers what an MCP server at a URL offers: its server info, protocol version, capabilities,
 * instructions, tools, prompts and resources, mapped into catalog definitions. discover first
 * validates the endpoint's scheme and host and, unless private endpoints are allowed, checks that
 * the host is public. doDiscover then resolves auth headers, fetching an OAuth client-credentials
 * token if one is configured, and runs the MCP initialize handshake over streamable HTTP before
 * listing tools and any advertised prompts and resources. When the handshake fails, the
 * exception's cause chain is classified: authorization failures and no-answer failures end
 * discovery, while timeouts and other failures fall back to a stateless probe. If the probe also
 * rejects the server, the thrown reason is built from both failures.
 */
package com.mineza.gamma.module.aim.catalog.imports;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.catalog.def.McpPromptDefinition;
import com.mineza.gamma.module.aim.catalog.def.McpResourceDefinition;
import com.mineza.gamma.module.aim.catalog.def.McpToolAnnotations;
import com.mineza.gamma.module.aim.catalog.def.McpToolDefinition;
import com.mineza.gamma.module.aim.catalog.def.PromptArgument;
import com.mineza.gamma.module.aim.catalog.def.ServerInfo;
import com.mineza.gamma.module.aim.core.shared.net.HostResolver;
import com.mineza.gamma.module.aim.core.shared.net.PublicHostValidationException;
import com.mineza.gamma.module.aim.core.shared.net.PublicHostValidator;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.HttpClientStreamableHttpTransport;
import io.modelcontextprotocol.client.transport.McpHttpClientTransportAuthorizationException;
import io.modelcontextprotocol.spec.McpError;
import io.modelcontextprotocol.spec.McpSchema;

import java.net.SocketException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.channels.UnresolvedAddressException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import javax.net.ssl.SSLException;

public class McpDiscoveryClient {
    private static final Set<String> ALLOWED_SCHEMES = Set.of("http", "https");

    /**
     * Shared by the token-response parsing and the stateless discovery built in the constructor.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    // Default ceiling for the MCP handshake (initialize) and the follow-up list requests.
    private static final Duration HANDSHAKE_TIMEOUT = Duration.ofSeconds(20);

    // Upper bound for the stateless probe that runs after the handshake timed out; the
    // handshake timeout is used instead when it is shorter.
    private static final Duration PROBE_AFTER_TIMEOUT = Duration.ofSeconds(5);

    // Transport failures that mean the server did not answer at all.
    private static final List<Class<? extends Throwable>> NO_ANSWER = List.of(
        SocketException.class,                // ConnectException / NoRouteToHostException
        UnknownHostException.class,
        UnresolvedAddressException.class,
        SSLException.class,                   // TLS handshake/certificate failures
        HttpTimeoutException.class,
        TimeoutException.class);

    // When true, the public-host check is skipped so private or loopback endpoints are accepted.
    private final boolean allowPrivateEndpoints;
    /**
     * Sends OAuth token requests and, through statelessDiscovery, the fallback probes; the MCP
     * transport in doDiscover is built from its own client builder, not from this client.
     */
    private final HttpClient httpClient;
    /**
     * Created once per instance over the same httpClient and OBJECT_MAPPER.
     */
    private final StatelessMcpDiscovery statelessDiscovery;
    private final HostResolver hostResolver;
    // Request and initialization timeout handed to the MCP client.
    private final Duration handshakeTimeout;

    /**
     * Builds a default {@code HttpClient} with a 10s connect timeout.
     */
    public McpDiscoveryClient(boolean allowPrivateEndpoints, HostResolver hostResolver) {
        // The 10s connect timeout applies to the token requests and stateless probes sent through
        // this client; HttpClient's default redirect policy is NEVER here too.
        this(allowPrivateEndpoints, HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build(), hostResolver);
    }

    /**
     * Package-private so tests can inject their own {@code HttpClient}.
     */
    McpDiscoveryClient(boolean allowPrivateEndpoints, HttpClient httpClient, HostResolver hostResolver) {
        this(allowPrivateEndpoints, httpClient, hostResolver, HANDSHAKE_TIMEOUT);
    }

    /**
     * Same as above plus an injectable handshake timeout, so tests can exercise the
     * timeout path without waiting for the default {@code HANDSHAKE_TIMEOUT}.
     */
    McpDiscoveryClient(boolean allowPrivateEndpoints, HttpClient httpClient, HostResolver hostResolver, Duration handshakeTimeout) {
        this.allowPrivateEndpoints = allowPrivateEndpoints;
        this.httpClient = httpClient;
        // The stateless fallback shares the injected client, so tests that inject a client also
        // control the probe traffic.
        this.statelessDiscovery = new StatelessMcpDiscovery(httpClient, OBJECT_MAPPER);
        this.hostResolver = hostResolver;
        this.handshakeTimeout = handshakeTimeout;
    }

    public McpDiscoverResult discover(McpDiscoverRequest request) {
        // Validation runs before any request is made, including the OAuth token fetch inside
        // doDiscover.
        validateEndpoint(request.endpoint(), allowPrivateEndpoints, hostResolver);
        // Run the MCP SDK with this class's loader as the context class loader, restored afterwards.
        ClassLoader original = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
        try {
            return doDiscover(request);
        } finally {
            // Restoring in finally leaves the caller thread's loader unchanged even when discovery
            // throws.
            Thread.currentThread().setContextClassLoader(original);
        }
    }

    private McpDiscoverResult doDiscover(McpDiscoverRequest request) {
        // The transport takes the base URI and the path (with query) separately; redirects are not followed.
        EndpointTarget target = splitEndpoint(request.endpoint());
        HttpClientStreamableHttpTransport.Builder transportBuilder = HttpClientStreamableHttpTransport
            .builder(target.baseUri())
            .endpoint(target.path())
            .customizeClient(clientBuilder -> clientBuilder.followRedirects(HttpClient.Redirect.NEVER));

        // Resolved outside the try below, so a token fetch failure propagates directly and never
        // reaches the handshake fallbacks.
        Map<String, String> authHeaders = resolveAuthHeaders(request);

        // POSTs always carry a JSON content type; the auth headers go on every request.
        transportBuilder.httpRequestCustomizer((requestBuilder, method, uri, body, context) -> {
            // The SDK passes the HTTP method name, and only an exact "POST" match gets the JSON
            // content type.
            if ("POST".equals(method)) {
                requestBuilder.setHeader("Content-Type", "application/json");
            }
            // setHeader replaces any value already set for that name, and auth headers are applied
            // after Content-Type.
            authHeaders.forEach(requestBuilder::setHeader);
        });
        HttpClientStreamableHttpTransport transport = transportBuilder.build();

        // try-with-resources closes the SDK client before any catch block runs, so the stateless
        // fallback runs after the session is already closed.
        try (McpSyncClient client = McpClient.sync(transport)
            .requestTimeout(handshakeTimeout)
            .initializationTimeout(handshakeTimeout)
            .build()) {

            // Bounded by handshakeTimeout through initializationTimeout; subsequent list calls are
            // bounded by requestTimeout.
            McpSchema.InitializeResult initResult = client.initialize();
            McpSchema.ServerCapabilities caps = initResult.capabilities();
            ServerInfo serverInfo = new ServerInfo(
                initResult.serverInfo().name(),
                initResult.serverInfo().version());

            List<McpToolDefinition> tools = List.of();
            // Unlike prompts and resources, tool listing is not wrapped in listOptional, so any
            // listing failure, including "method not found", goes to the catch block and its
            // fallbacks.
            if (caps != null && caps.tools() != null) {
                tools = client.listTools().tools().stream()
                    .map(McpDiscoveryClient::toToolDefinition)
                    .toList();
            }

            // Optional capabilities: list only what the server advertised; a listing the server
            // answers with "method not found" yields an empty list instead of failing discovery.
            List<McpPromptDefinition> prompts = List.of();
            if (caps != null && caps.prompts() != null) {
                prompts = listOptional(() -> client.listPrompts().prompts().stream()
                    .map(McpDiscoveryClient::toPromptDefinition).toList());
            }

            List<McpResourceDefinition> resources = List.of();
            if (caps != null && caps.resources() != null) {
                resources = listOptional(() -> client.listResources().resources().stream()
                    .map(McpDiscoveryClient::toResourceDefinition).toList());
            }

            // The capability map is rebuilt from caps, so a null caps yields an empty map and
            // empty lists.
            return new McpDiscoverResult(
                serverInfo,
                initResult.protocolVersion(),
                toCapabilitiesMap(caps),
                initResult.instructions(),
                tools,
                prompts,
                resources);

        } catch (McpDiscoveryException e) {
            // Any McpDiscoveryException raised inside the block is rethrown unchanged instead of
            // being reclassified by the checks below.
            throw e;
        } catch (Exception e) {
            // The handshake was rejected for lack of authorization.
            if (isAuthorizationError(e)) {
                // Checked first, so a rejected handshake never triggers a stateless probe.
                throw new McpDiscoveryAuthRequiredException(
                    "MCP server requires authentication: " + request.endpoint(), e);
            }
            // The handshake timed out: try the stateless probe with a short timeout.
            if (isHandshakeTimeout(e)) {
                // The timeout check must precede isNoAnswer, because NO_ANSWER also lists
                // TimeoutException and HttpTimeoutException and would otherwise claim every
                // timeout; the probe gets the shorter of 5s and handshakeTimeout, e.g. 5s for the
                // default 20s and 2s for an injected 2s.
                Duration probeTimeout = PROBE_AFTER_TIMEOUT.compareTo(handshakeTimeout) < 0
                    ? PROBE_AFTER_TIMEOUT : handshakeTimeout;
                return discoverStateless(request.endpoint(), authHeaders, e, probeTimeout);
            }
            // No answer at all - a probe would not get one either.
            if (isNoAnswer(e)) {
                // Connect timeouts end up here: isHandshakeTimeout rejects
                // HttpConnectTimeoutException, which is an HttpTimeoutException and so matches
                // NO_ANSWER.
                throw new McpDiscoveryException(noAnswerReason(e), e);
            }
            // The server answered but the handshake failed: try it as a stateless MCP server.
            return discoverStateless(request.endpoint(), authHeaders, e, StatelessMcpDiscovery.REQUEST_TIMEOUT);
        }
    }

    /**
     * Falls back to stateless discovery. If the server is not a stateless MCP server either,
     * fails with a reason built from both failures, the handshake failure as cause and the
     * probe failure suppressed.
     */
    private McpDiscoverResult discoverStateless(String endpoint, Map<String, String> authHeaders,
                                                Exception handshakeFailure, Duration probeTimeout) {
        try {
            // Only NotStatelessServerException is translated; any other exception from the probe
            // propagates as thrown.
            return statelessDiscovery.discover(endpoint, authHeaders, probeTimeout);
        } catch (StatelessMcpDiscovery.NotStatelessServerException notStateless) {
            McpDiscoveryException failure = new McpDiscoveryException(
                notMcpReason(handshakeFailure, notStateless), handshakeFailure);
            // Keeps the probe failure reachable for logging while the handshake failure stays the
            // primary cause.
            failure.addSuppressed(notStateless);
            throw failure;
        }
    }

    /**
     * Resolves the outbound authentication headers; OAuth client credentials take precedence
     * over a configured static header.
     */
    Map<String, String> resolveAuthHeaders(McpDiscoverRequest request) {
        // Callers must pass a request; a null request fails with NullPointerException before any
        // lookup.
        Objects.requireNonNull(request, "request must not be null");
        if (request.oauth() != null) {
            // OAuth wins whenever configured, even if a static header is also set, and it performs
            // a network token request here.
            return Map.of("Authorization", "Bearer " + fetchOAuthToken(request.oauth()));
        }
        // Both name and value must be non-blank; if only one is set, no auth header is sent at
        // all.
        if (hasText(request.authHeaderName()) && hasText(request.authHeaderValue())) {
            return Map.of(request.authHeaderName(), request.authHeaderValue());
        }
        return Map.of();
    }

    /**
     * Validates the config, POSTs a form-encoded client-credentials grant to the token URL, and
     * returns the access_token string, mapping each failure to an McpDiscoveryException or its
     * auth-required variant.
     */
    String fetchOAuthToken(OAuthClientCredentials oauth) {
        if (oauth == null) {
            throw new McpDiscoveryException("OAuth client-credentials config is required");
        }
        if (!hasText(oauth.tokenUrl()) || !hasText(oauth.clientId()) || !hasText(oauth.clientSecret())) {
            throw new McpDiscoveryException("OAuth client-credentials config requires clientId, clientSecret and tokenUrl");
        }
        if (!allowPrivateEndpoints && !oauth.tokenUrl().toLowerCase().startsWith("https://")) {
            throw new McpDiscoveryException("OAuth token URL must use https");
        }
        // The token URL gets the same scheme, host and public-address check as the MCP endpoint,
        // so the URI.create below cannot fail on it.
        validateEndpoint(oauth.tokenUrl(), allowPrivateEndpoints, hostResolver);

        StringBuilder form = new StringBuilder();
        form.append("grant_type=client_credentials");
        // Each value is URL-encoded as UTF-8 form data, e.g. a scope "read write" is sent as
        // "read+write".
        form.append("&client_id=").append(encode(oauth.clientId()));
        form.append("&client_secret=").append(encode(oauth.clientSecret()));
        // Scope is optional and is omitted from the form when blank.
        if (hasText(oauth.scope())) {
            form.append("&scope=").append(encode(oauth.scope()));
        }

        HttpRequest tokenRequest = HttpRequest.newBuilder(URI.create(oauth.tokenUrl()))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .header("Accept", "application/json")
            .timeout(Duration.ofSeconds(15))
            .POST(HttpRequest.BodyPublishers.ofString(form.toString()))
            .build();
        HttpResponse<String> response;
        try {
            // Sent through the injected client, so its redirect policy applies; with the default
            // client a 3xx answer becomes the non-2xx error below.
            response = httpClient.send(tokenRequest, HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code up the stack can still see the interruption.
            Thread.currentThread().interrupt();
            throw new McpDiscoveryException("OAuth token request to " + oauth.tokenUrl() + " was interrupted");
        } catch (Exception e) {
            // Only the root cause's message is kept in the text, and the original exception is not
            // attached.
            throw new McpDiscoveryException(
                "OAuth token request to " + oauth.tokenUrl() + " failed: " + rootCauseMessage(e));
        }
        // 401 and 403 mean the credentials were refused and are reported as auth-required; every
        // other non-2xx status is a plain discovery failure.
        if (response.statusCode() == 401
            || response.statusCode() == 403) {
            throw new McpDiscoveryAuthRequiredException(
                "OAuth token request rejected (" + response.statusCode() + ") at " + oauth.tokenUrl());
        }
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new McpDiscoveryException(
                "OAuth token request to " + oauth.tokenUrl() + " returned HTTP " + response.statusCode());
        }
        String accessToken;
        try {
            JsonNode body = OBJECT_MAPPER.readTree(response.body());
            JsonNode tokenNode = body.get("access_token");
            // The token must be a JSON string; a missing, null or numeric access_token is treated
            // as absent.
            accessToken = tokenNode != null && tokenNode.isTextual() ? tokenNode.textValue() : null;
        } catch (Exception e) {
            throw new McpDiscoveryException("OAuth token response from " + oauth.tokenUrl() + " could not be parsed");
        }
        // A blank or absent token is reported as an authentication problem, not a parse error.
        if (!hasText(accessToken)) {
            throw new McpDiscoveryAuthRequiredException(
                "OAuth token response from " + oauth.tokenUrl() + " did not contain an access_token");
        }
        return accessToken;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * An endpoint split into {@code scheme://authority} and the raw path plus query.
     */
    record EndpointTarget(String baseUri, String path) {}

    static EndpointTarget splitEndpoint(String endpoint) {
        URI uri = URI.create(endpoint);
        String baseUri = uri.getScheme() + "://" + uri.getAuthority();
        String path = uri.getRawPath();
        if (path == null || path.isBlank()) {
            path = "/";
        }
        if (uri.getRawQuery() != null) {
            path = path + "?" + uri.getRawQuery();
        }
        return new EndpointTarget(baseUri, path);
    }

    /**
     * A declared capability can still be unimplemented; a JSON-RPC "Method not found"
     * answer yields an empty list, any other failure is rethrown.
     */
    static <T> List<T> listOptional(Supplier<List<T>> lister) {
        // Only the listing call is guarded; the caller decides by capability whether to call this
        // at all.
        try {
            return lister.get();
        } catch (Exception failure) {
            if (isMethodNotFound(failure)) {
                return List.of();
            }
            // The Supplier can only throw unchecked exceptions, so rethrowing the caught Exception
            // compiles without a throws clause.
            throw failure;
        }
    }

    /**
     * Walks the cause chain looking for an {@code McpError} carrying the JSON-RPC
     * "Method not found" code (-32601), since the SDK may wrap it.
     */
    static boolean isMethodNotFound(Throwable failure) {
        // The loop stops at the end of the chain or at an exception that names itself as its own
        // cause.
        for (Throwable cause = failure; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
            if (cause instanceof McpError mcpError) {
                McpSchema.JSONRPCResponse.JSONRPCError rpcError = mcpError.getJsonRpcError();
                // Comparing through Integer.valueOf(...).equals treats a null error code as no
                // match instead of failing.
                if (rpcError != null && Integer.valueOf(McpSchema.ErrorCodes.METHOD_NOT_FOUND).equals(rpcError.code())) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean isNoAnswer(Throwable failure) {
        // True if any listed type appears anywhere in the cause chain, so a wrapped
        // ConnectException counts.
        return NO_ANSWER.stream().anyMatch(type -> findCause(failure, type) != null);
    }

    /**
     * A connect timeout means no connection was ever established, so it does not count
     * as a handshake timeout.
     */
    static boolean isHandshakeTimeout(Throwable failure) {
        // HttpConnectTimeoutException extends HttpTimeoutException, so it must be excluded before
        // the broader checks below.
        if (findCause(failure, HttpConnectTimeoutException.class) != null) {
            return false;
        }
        return findCause(failure, TimeoutException.class) != null
            || findCause(failure, HttpTimeoutException.class) != null;
    }

    private static boolean isAuthorizationError(Throwable failure) {
        return findCause(failure, McpHttpClientTransportAuthorizationException.class) != null;
    }

    /**
     * Returns the outermost match in the chain, or null when none is found.
     */
    private static <T extends Throwable> T findCause(Throwable failure, Class<T> type) {
        for (Throwable cause = failure; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
            if (type.isInstance(cause)) {
                return type.cast(cause);
            }
        }
        return null;
    }

    /**
     * Explains why the endpoint is not usable as an MCP server, based on the handshake
     * failure and the stateless probe's outcome.
     */
    static String notMcpReason(Throwable handshakeFailure, StatelessMcpDiscovery.NotStatelessServerException notStateless) {
        // When the probe got no answer either, the handshake failure is used for the reason if it
        // is itself a no-answer failure, otherwise the probe's own cause.
        if (notStateless.noAnswer()) {
            // Prefer the handshake failure when it already shows a no-answer cause.
            return noAnswerReason(isNoAnswer(handshakeFailure) ? handshakeFailure : notStateless.getCause());
        }
        Integer status = notStateless.httpStatus();
        // Status checks come before the JSON-RPC check: e.g. 503 gives the server-error message
        // and 404 gives "not an MCP server (HTTP 404)".
        if (status != null && status >= 500) {
            return "The server returned an error (HTTP " + status + ") instead of an MCP response.";
        }
        if (status != null) {
            return "This URL is not an MCP server (HTTP " + status + ").";
        }
        if (notStateless.notJsonRpc()) {
            return "This URL is not an MCP server: its response is not an MCP (JSON-RPC) message.";
        }
        return "The server did not complete the MCP handshake.";
    }

    static String noAnswerReason(Throwable failure) {
        // Checks run in a fixed order, so a chain holding both an unknown host and a timeout is
        // reported as a host problem; connect timeouts get the "did not answer in time" message.
        if (findCause(failure, UnknownHostException.class) != null
            || findCause(failure, UnresolvedAddressException.class) != null) {
            return "The server's host could not be found. Check the URL.";
        }
        if (findCause(failure, HttpTimeoutException.class) != null
            || findCause(failure, TimeoutException.class) != null) {
            return "The server did not answer in time.";
        }
        if (findCause(failure, SSLException.class) != null) {
            return "A secure (TLS) connection to the server could not be established.";
        }
        return "The server could not be reached. Check the URL and that the server is running.";
    }

    /** The root cause's message, or its simple class name when the message is blank. */
    private static String rootCauseMessage(Throwable failure) {
        // Stops at a self-caused exception, the same guard the cause-chain loops use.
        Throwable cause = failure;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        String message = cause.getMessage();
        // A null or blank message falls back to the simple class name, e.g. "ConnectException".
        return message != null && !message.isBlank() ? message : cause.getClass().getSimpleName();
    }

    private static McpToolDefinition toToolDefinition(McpSchema.Tool tool) {
        // LinkedHashMap keeps the keys in insertion order: type, properties, required,
        // additionalProperties.
        Map<String, Object> inputSchema = new LinkedHashMap<>();
        if (tool.inputSchema() != null) {
            // A schema without a type, like a missing schema, defaults to "object".
            inputSchema.put("type", tool.inputSchema().type() != null
                ? tool.inputSchema().type() : "object");
            if (tool.inputSchema().properties() != null) {
                inputSchema.put("properties", tool.inputSchema().properties());
            }
            // An empty required list is left out rather than stored as [].
            if (tool.inputSchema().required() != null && !tool.inputSchema().required().isEmpty()) {
                inputSchema.put("required", tool.inputSchema().required());
            }
            if (tool.inputSchema().additionalProperties() != null) {
                inputSchema.put("additionalProperties", tool.inputSchema().additionalProperties());
            }
        } else {
            inputSchema.put("type", "object");
        }

        // The output schema is passed through as returned and may be null.
        Map<String, Object> outputSchema = tool.outputSchema();

        McpToolAnnotations annotations = toAnnotations(tool.annotations());

        return new McpToolDefinition(tool.name(), tool.description(), inputSchema, outputSchema, annotations);
    }

    private static McpPromptDefinition toPromptDefinition(McpSchema.Prompt prompt) {
        // Missing arguments become an empty list, so the definition never holds a null argument
        // list.
        List<PromptArgument> args = prompt.arguments() != null
            ? prompt.arguments().stream()
                .map(a -> new PromptArgument(a.name(), a.description(), a.required()))
                .toList()
            : List.of();
        return new McpPromptDefinition(prompt.name(), prompt.description(), args);
    }

    private static McpResourceDefinition toResourceDefinition(McpSchema.Resource resource) {
        return new McpResourceDefinition(resource.uri(), resource.name(),
            resource.description(), resource.mimeType());
    }

    private static McpToolAnnotations toAnnotations(McpSchema.ToolAnnotations toolAnnotations) {
        // Null annotations stay null instead of becoming an empty annotations object.
        if (toolAnnotations == null) {
            return null;
        }
        return new McpToolAnnotations(
            toolAnnotations.title(),
            toolAnnotations.readOnlyHint(),
            toolAnnotations.destructiveHint(),
            toolAnnotations.idempotentHint(),
            toolAnnotations.openWorldHint());
    }

    /**
     * Only advertised capabilities get a key; e.g. tools with listChanged=true and logging present
     * yield {tools={listChanged=true}, logging={}}.
     */
    private static Map<String, Object> toCapabilitiesMap(McpSchema.ServerCapabilities caps) {
        if (caps == null) {
            return Map.of();
        }
        Map<String, Object> map = new HashMap<>();
        if (caps.tools() != null) {
            Map<String, Object> tools = new HashMap<>();
            if (caps.tools().listChanged() != null) tools.put("listChanged", caps.tools().listChanged());
            map.put("tools", tools);
        }
        if (caps.prompts() != null) {
            Map<String, Object> prompts = new HashMap<>();
            if (caps.prompts().listChanged() != null) prompts.put("listChanged", caps.prompts().listChanged());
            map.put("prompts", prompts);
        }
        if (caps.resources() != null) {
            Map<String, Object> resources = new HashMap<>();
            if (caps.resources().subscribe() != null) resources.put("subscribe", caps.resources().subscribe());
            if (caps.resources().listChanged() != null) resources.put("listChanged", caps.resources().listChanged());
            map.put("resources", resources);
        }
        // Logging and completions are recorded as present with an empty map; no inner fields are
        // copied.
        if (caps.logging() != null) map.put("logging", Map.of());
        if (caps.completions() != null) map.put("completions", Map.of());
        return map;
    }

    private static boolean hasText(String value) {
        return value != null && !value.isBlank();
    }

    static void validateEndpoint(String endpoint, HostResolver hostResolver) {
        // Overload that always applies the public-host check.
        validateEndpoint(endpoint, false, hostResolver);
    }

    static void validateEndpoint(String endpoint, boolean allowPrivateEndpoints, HostResolver hostResolver) {
        URI uri;
        try {
            // An unparsable URL is reported as invalid, and the parse exception is not kept as
            // cause.
            uri = URI.create(endpoint);
        } catch (IllegalArgumentException e) {
            throw new McpDiscoveryException("Invalid endpoint URL: " + endpoint);
        }
        // The scheme is lowercased before the check, and a relative URL with no scheme is
        // rejected.
        if (uri.getScheme() == null || !ALLOWED_SCHEMES.contains(uri.getScheme().toLowerCase())) {
            throw new McpDiscoveryException("Only http and https schemes are allowed");
        }
        String host = uri.getHost();
        if (host == null || host.isBlank()) {
            throw new McpDiscoveryException("Endpoint must have a host");
        }
        // Allowing private endpoints skips only the address check; scheme and host rules still
        // apply.
        if (allowPrivateEndpoints) {
            return;
        }
        // Delegate to the shared public-host check.
        try {
            PublicHostValidator.validate(host, hostResolver);
        } catch (PublicHostValidationException e) {
            // An unresolvable host gets its own message; every other validator reason is reported
            // as a private or loopback address.
            if (e.reason() == PublicHostValidationException.Reason.UNRESOLVABLE_HOST) {
                throw new McpDiscoveryException("Cannot resolve endpoint host: " + host, e);
            }
            throw new McpDiscoveryException("Endpoint must not point to a private or loopback address", e);
        }
    }
}
