package com.mineza.gamma.module.aim.catalog.imports;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mineza.gamma.module.aim.catalog.def.McpPromptDefinition;
import com.mineza.gamma.module.aim.catalog.def.McpResourceDefinition;
import com.mineza.gamma.module.aim.catalog.def.McpToolAnnotations;
import com.mineza.gamma.module.aim.catalog.def.McpToolDefinition;
import com.mineza.gamma.module.aim.catalog.def.PromptArgument;
import com.mineza.gamma.module.aim.catalog.def.ServerInfo;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Discovers an MCP server's capabilities with the stateless MCP discovery method {@code server/discover}, then lists
 * tools, prompts and resources with {@code tools/list} and its sibling methods. The {@code supportedVersions} check is
 * performed first; if the endpoint does not answer {@code server/discover} meaningfully or does not list the stateless
 * protocol version, {@link NotStatelessServerException} is thrown.
 *
 * <p>Authentication comes pre-built at the call site as a plain header name/value map, so the transport stays
 * auth-agnostic.
 */
class StatelessMcpDiscovery {

  /**
   * Sent both as the MCP-Protocol-Version header and in every request's _meta, and required in
   * supportedVersions.
   */
  static final String PROTOCOL_VERSION = "2026-07-28";

  // The request-level metadata keys sent on every request.
  private static final String META_PROTOCOL_VERSION = "io.modelcontextprotocol/protocolVersion";
  private static final String META_CLIENT_CAPABILITIES = "io.modelcontextprotocol/clientCapabilities";
  private static final String META_CLIENT_INFO = "io.modelcontextprotocol/clientInfo";
  private static final String META_SERVER_INFO = "io.modelcontextprotocol/serverInfo";

  private static final Map<String, String> CLIENT_INFO = Map.of("name", "gravitee-aim-catalog", "version", "1.0.0");
  private static final int METHOD_NOT_FOUND = -32601;
  /**
   * Caps pagination so a server that keeps returning a cursor fails after 50 calls instead of
   * looping forever.
   */
  private static final int MAX_PAGES = 50;

  /**
   * Used for the listing calls; server/discover uses the caller's timeout instead.
   */
  static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);

  private final HttpClient httpClient;
  private final ObjectMapper objectMapper;

  /* A stateless RPC failure: the server answered, with this JSON-RPC error code. */
  private static final class RpcException extends Exception {

    private final int code;

    private RpcException(final int code, final String message) {
      super(message);
      this.code = code;
    }
  }

  StatelessMcpDiscovery(final HttpClient httpClient, final ObjectMapper objectMapper) {
    this.httpClient = httpClient;
    this.objectMapper = objectMapper;
  }

  /**
   * Checks server/discover + supportedVersions first, then lists tools, prompts, and resources.
   *
   * @param endpoint the MCP endpoint
   * @param authHeaders pre-built auth headers (empty map for none) applied to every request
   * @param discoverTimeout the timeout of the server/discover request
   * @throws NotStatelessServerException if the server does not meaningfully answer server/discover with the stateless
   *           protocol version
   * @throws McpDiscoveryAuthRequiredException if the endpoint requires authentication (HTTP 401/403)
   * @throws McpDiscoveryException if a capability listing fails after server/discover
   */
  McpDiscoverResult discover(final String endpoint, final Map<String, String> authHeaders, final Duration discoverTimeout) {
    // One Requests per discovery, so message ids restart at 1 and server/discover always gets id
    // 1.
    final Requests requests = new Requests(endpoint, authHeaders);

    final JsonNode discovered;
    try {
      // McpDiscoveryAuthRequiredException escapes both catches, so a 401/403 is never reported as
      // a non-stateless server.
      discovered = requests.call("server/discover", null, discoverTimeout);
    } catch (final RpcException e) {
      // Answered, but with an error: not a usable stateless endpoint.
      throw new NotStatelessServerException(e.getMessage(), null, false, null);
    } catch (final UnexpectedResponseException e) {
      // Nothing usable came back (transport failure, non-2xx, or a body that is not a JSON-RPC
      // response): not a usable stateless endpoint.
      throw new NotStatelessServerException(e.getMessage(), e.httpStatus, e.notJsonRpc, e.getCause());
    }
    // Checked before any listing, so no tools/list request reaches a server without the stateless
    // version.
    if (!supports2026(discovered)) {
      throw new NotStatelessServerException(
        "server/discover does not list " + PROTOCOL_VERSION + " in supportedVersions: " + discovered.path("supportedVersions"),
        null,
        false,
        null
      );
    }

    final JsonNode capabilities = discovered.path("capabilities");
    try {
      // Tools are not wrapped in listOptional: any error, -32601 included, fails the whole
      // discovery.
      final List<McpToolDefinition> tools = capabilities.has("tools")
        ? requests.list("tools/list", "tools", StatelessMcpDiscovery::toTool)
        : List.of();
      final List<McpPromptDefinition> prompts = capabilities.has("prompts")
        ? listOptional(() -> requests.list("prompts/list", "prompts", StatelessMcpDiscovery::toPrompt))
        : List.of();
      final List<McpResourceDefinition> resources = capabilities.has("resources")
        ? listOptional(() -> requests.list("resources/list", "resources", StatelessMcpDiscovery::toResource))
        : List.of();

      return new McpDiscoverResult(
        serverInfo(discovered),
        PROTOCOL_VERSION,
        capabilities.isObject() ? objectMapper.convertValue(capabilities, Map.class) : Map.of(),
        text(discovered, "instructions"),
        tools,
        prompts,
        resources
      );
    } catch (final RpcException | UnexpectedResponseException e) {
      // Only these two are wrapped. An auth-required failure during listing propagates unchanged.
      throw new McpDiscoveryException("Failed to list the capabilities of " + endpoint + ": " + e.getMessage());
    }
  }

  private static boolean supports2026(final JsonNode discovered) {
    final JsonNode versions = discovered.path("supportedVersions");
    // A missing or non-array supportedVersions passes. An array must hold the exact version
    // string.
    if (!versions.isArray()) {
      // A missing supportedVersions list is accepted.
      return true;
    }
    for (final JsonNode version : versions) {
      if (PROTOCOL_VERSION.equals(version.asText())) {
        return true;
      }
    }
    return false;
  }

  // Prompts and resources are optional capabilities: a server that advertises them but does
  // not implement the method (-32601 Method not found) yields an empty list, while any other error is a
  // real failure.
  private static <T> List<T> listOptional(final ListCall<T> call) throws RpcException, UnexpectedResponseException {
    try {
      return call.list();
    } catch (final RpcException e) {
      // Only -32601 is tolerated; any other code is rethrown as a failure.
      if (e.code == METHOD_NOT_FOUND) {
        return List.of();
      }
      throw e;
    }
  }

  @FunctionalInterface
  private interface ListCall<T> {
    List<T> list() throws RpcException, UnexpectedResponseException;
  }

  private static ServerInfo serverInfo(final JsonNode discovered) {
    // Prefers the _meta server info when it is an object, else the top-level serverInfo. With
    // neither, name and version are null.
    JsonNode info = discovered.path("_meta").path(META_SERVER_INFO);
    if (!info.isObject()) {
      info = discovered.path("serverInfo");
    }
    return new ServerInfo(text(info, "name"), text(info, "version"));
  }

  private static McpToolDefinition toTool(final JsonNode tool, final ObjectMapper objectMapper) {
    // The copy is mutable so putIfAbsent works. A schema lacking "type" gets "type": "object", and
    // a missing schema becomes {"type": "object"}.
    final Map<String, Object> inputSchema = tool.path("inputSchema").isObject()
      ? toMap(tool.path("inputSchema"), objectMapper)
      : new LinkedHashMap<>(Map.of("type", "object"));
    inputSchema.putIfAbsent("type", "object");
    final Map<String, Object> outputSchema = tool.path("outputSchema").isObject()
      ? toMap(tool.path("outputSchema"), objectMapper)
      : null;
    final JsonNode annotationsNode = tool.path("annotations");
    final McpToolAnnotations annotations = annotationsNode.isObject()
      ? new McpToolAnnotations(
        text(annotationsNode, "title"),
        bool(annotationsNode, "readOnlyHint"),
        bool(annotationsNode, "destructiveHint"),
        bool(annotationsNode, "idempotentHint"),
        bool(annotationsNode, "openWorldHint")
      )
      : null;
    return new McpToolDefinition(text(tool, "name"), text(tool, "description"), inputSchema, outputSchema, annotations);
  }

  private static McpPromptDefinition toPrompt(final JsonNode prompt, final ObjectMapper objectMapper) {
    final List<PromptArgument> arguments = new ArrayList<>();
    // Missing arguments iterate as nothing, giving an empty list.
    for (final JsonNode argument : prompt.path("arguments")) {
      arguments.add(new PromptArgument(text(argument, "name"), text(argument, "description"), bool(argument, "required")));
    }
    return new McpPromptDefinition(text(prompt, "name"), text(prompt, "description"), arguments);
  }

  private static McpResourceDefinition toResource(final JsonNode resource, final ObjectMapper objectMapper) {
    return new McpResourceDefinition(
      text(resource, "uri"),
      text(resource, "name"),
      text(resource, "description"),
      text(resource, "mimeType")
    );
  }

  private static Map<String, Object> toMap(final JsonNode node, final ObjectMapper objectMapper) {
    // Wrapped in a LinkedHashMap so callers can mutate the result, as toTool does.
    return new LinkedHashMap<>(objectMapper.convertValue(node, Map.class));
  }

  /**
   * Thrown when the endpoint did not meaningfully answer {@code server/discover} with the stateless protocol version.
   */
  static final class NotStatelessServerException extends RuntimeException {

    @Nullable
    private final Integer httpStatus;
    private final boolean notJsonRpc;

    NotStatelessServerException(
      final String message,
      final @Nullable Integer httpStatus,
      final boolean notJsonRpc,
      final @Nullable Throwable transportFailure
    ) {
      super(message, transportFailure);
      this.httpStatus = httpStatus;
      this.notJsonRpc = notJsonRpc;
    }

    @Nullable
    Integer httpStatus() {
      return httpStatus;
    }

    /**
     * {@code true} when the endpoint answered with a 2xx but with something that is not a JSON-RPC payload (e.g. an
     * HTML page).
     */
    boolean notJsonRpc() {
      return notJsonRpc;
    }

    /**
     * {@code true} when {@code server/discover} got no answer at all because of a transport failure (connection refused,
     * DNS failure, timeout).
     */
    boolean noAnswer() {
      // True only when a cause is attached. An interrupted request carries none, so it reports no
      // status, notJsonRpc false and noAnswer false.
      return getCause() != null;
    }
  }

  /**
   * A response that is not a usable JSON-RPC result — a transport failure, a non-2xx status without a JSON-RPC error, or
   * a body that is not a JSON-RPC response. The HTTP status and whether the body was not JSON-RPC are carried so a
   * {@code server/discover} rejection can be classified.
   */
  private static final class UnexpectedResponseException extends Exception {

    @Nullable
    private final Integer httpStatus;
    private final boolean notJsonRpc;

    private UnexpectedResponseException(final String message) {
      this(message, null, false);
    }

    private UnexpectedResponseException(final String message, final @Nullable Integer httpStatus, final boolean notJsonRpc) {
      super(message);
      this.httpStatus = httpStatus;
      this.notJsonRpc = notJsonRpc;
    }

    private UnexpectedResponseException(final String message, final Throwable transportFailure) {
      super(message, transportFailure);
      this.httpStatus = null;
      this.notJsonRpc = false;
    }
  }

  /**
   * The HTTP exchanges of one discovery: JSON-RPC POSTs to the endpoint and their cursor pagination.
   * <p>
   * {@code Mcp-Method} mirrors the JSON-RPC {@code method}.
   */
  private final class Requests {

    private final String endpoint;
    private final Map<String, String> authHeaders;

    // MCP JSON-RPC requires a unique message id per request; a per-discovery counter does it.
    private int nextId = 1;

    private Requests(final String endpoint, final Map<String, String> authHeaders) {
      this.endpoint = endpoint;
      this.authHeaders = authHeaders;
    }

    <T> List<T> list(final String method, final String field, final ItemMapper<T> mapper)
      throws RpcException, UnexpectedResponseException {
      final List<T> items = new ArrayList<>();
      String cursor = null;
      for (int page = 0; page < MAX_PAGES; page++) {
        final JsonNode result = call(method, cursor);
        for (final JsonNode item : result.path(field)) {
          items.add(mapper.map(item, objectMapper));
        }
        // A missing, non-text or empty nextCursor ends the listing.
        cursor = text(result, "nextCursor");
        if (cursor == null || cursor.isEmpty()) {
          return items;
        }
      }
      throw new UnexpectedResponseException(method + " returned more than " + MAX_PAGES + " pages");
    }

    JsonNode call(final String method, final @Nullable String cursor) throws RpcException, UnexpectedResponseException {
      return call(method, cursor, REQUEST_TIMEOUT);
    }

    JsonNode call(final String method, final @Nullable String cursor, final Duration timeout) throws RpcException, UnexpectedResponseException {
      // Each call, every page included, takes a fresh id, so SSE matching below never picks up an
      // earlier reply.
      final int id = nextId++;
      final HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(endpoint))
        .timeout(timeout)
        .header("Content-Type", "application/json")
        .header("Accept", "application/json, text/event-stream")
        .header("MCP-Protocol-Version", PROTOCOL_VERSION)
        .header("Mcp-Method", method)
        .POST(HttpRequest.BodyPublishers.ofString(body(id, method, cursor)));
      // Added after the fixed headers; HttpRequest.Builder.header adds a value rather than
      // replacing one.
      authHeaders.forEach(builder::header);

      final HttpResponse<String> response;
      try {
        response = httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString());
      } catch (final InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new UnexpectedResponseException(method + " was interrupted");
      } catch (final Exception e) {
        throw new UnexpectedResponseException(method + " failed: " + e.getMessage(), e);
      }

      final int status = response.statusCode();
      // Checked before any body parsing, so a 401/403 carrying a JSON-RPC error is still reported
      // as auth required.
      if (status == 401 || status == 403) {
        throw new McpDiscoveryAuthRequiredException("MCP server requires authentication: " + endpoint);
      }
      if (status < 200 || status >= 300) {
        // A JSON-RPC error body on a non-2xx is the server's answer: surface it as an RpcException
        // carrying the code. Only a bare non-2xx without JSON-RPC stays a failure.
        final JsonNode error = errorIn(response, id);
        if (error != null) {
          throw rpcException(method, error);
        }
        // notJsonRpc stays false on a non-2xx; only 2xx bodies are classified as not JSON-RPC.
        throw new UnexpectedResponseException(method + " returned HTTP " + status, status, false);
      }

      final JsonNode message;
      try {
        // Keeps the message but marks the response as not JSON-RPC, so server/discover rejections
        // can be classified.
        message = message(response, id);
      } catch (final UnexpectedResponseException e) {
        // A 2xx whose body is not a JSON-RPC response (HTML page, other service).
        throw new UnexpectedResponseException(e.getMessage(), null, true);
      }
      if (!message.has("result") && !message.has("error")) {
        // A 2xx JSON body that is not a JSON-RPC response (neither result nor error): same verdict
        // as a non-JSON body.
        throw new UnexpectedResponseException(
          method + " returned JSON that is not a JSON-RPC response",
          null,
          true
        );
      }
      // A 2xx error response is the server's answer: surface its code.
      final JsonNode error = message.path("error");
      if (error.isObject()) {
        throw rpcException(method, error);
      }
      final JsonNode result = message.path("result");
      // A result that is null, an array or a scalar is rejected here.
      if (!result.isObject()) {
        throw new UnexpectedResponseException(method + " returned no result");
      }
      return result;
    }

    // The parsed JSON-RPC error object, or null when the body carries no JSON-RPC error (a
    // non-JSON body, or a body without an error object with an integer code) — the caller then keeps
    // reporting the bare non-2xx.
    private @Nullable JsonNode errorIn(final HttpResponse<String> response, final int id) {
      try {
        final JsonNode error = message(response, id).path("error");
        // An error without an integer code counts as no JSON-RPC error, and the bare HTTP status
        // is reported.
        return error.isObject() && error.path("code").isInt() ? error : null;
      } catch (final UnexpectedResponseException e) {
        return null;
      }
    }

    private RpcException rpcException(final String method, final JsonNode error) {
      // On the 2xx path the code is not validated; a missing or non-numeric code becomes 0.
      final int code = error.path("code").asInt();
      return new RpcException(code, method + " returned error " + code + ": " + error.path("message").asText());
    }

    private String body(final int id, final String method, final @Nullable String cursor) {
      final ObjectNode request = objectMapper
        .createObjectNode()
        .put("jsonrpc", "2.0")
        .put("id", id)
        .put("method", method);
      final ObjectNode params = request.putObject("params");
      // The first page sends no cursor.
      if (cursor != null) {
        params.put("cursor", cursor);
      }
      final ObjectNode meta = params.putObject("_meta");
      meta.put(META_PROTOCOL_VERSION, PROTOCOL_VERSION);
      // No client capabilities are advertised.
      meta.putObject(META_CLIENT_CAPABILITIES);
      meta.set(META_CLIENT_INFO, objectMapper.valueToTree(CLIENT_INFO));
      return request.toString();
    }

    // A JSON body, or the JSON-RPC response carried by a text/event-stream.
    private JsonNode message(final HttpResponse<String> response, final int id) throws UnexpectedResponseException {
      final String contentType = response.headers().firstValue("Content-Type").orElse("");
      final String body = response.body() == null ? "" : response.body();
      try {
        if (contentType.contains("text/event-stream")) {
          // The first data: event carrying the request id is the response.
          for (final String line : body.split("\r?\n")) {
            if (line.startsWith("data:")) {
              final JsonNode event = objectMapper.readTree(line.substring(5).trim());
              if (event != null && event.path("id").asInt(-1) == id) {
                return event;
              }
            }
          }
          throw new UnexpectedResponseException("no response to request " + id + " in the event stream");
        }
        final JsonNode node = objectMapper.readTree(body);
        if (node == null || !node.isObject()) {
          throw new UnexpectedResponseException("the response is not a JSON-RPC message");
        }
        return node;
      } catch (final UnexpectedResponseException e) {
        // Rethrown as is so its specific message is not replaced by the generic "not JSON".
        throw e;
      } catch (final Exception e) {
        throw new UnexpectedResponseException("the response is not JSON");
      }
    }

    @FunctionalInterface
    private interface ItemMapper<T> {
      T map(JsonNode item, ObjectMapper objectMapper);
    }
  }

  private static @Nullable String text(final JsonNode node, final String field) {
    final JsonNode value = node.path(field);
    // Non-string values such as a number 1 yield null, not their text.
    return value.isTextual() ? value.textValue() : null;
  }

  private static @Nullable Boolean bool(final JsonNode node, final String field) {
    final JsonNode value = node.path(field);
    // A string "true" yields null; only JSON booleans count.
    return value.isBoolean() ? value.booleanValue() : null;
  }
}
