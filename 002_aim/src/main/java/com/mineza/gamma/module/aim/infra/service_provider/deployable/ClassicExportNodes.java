/*
 * Static readers that pull values out of a parsed export file. They use Jackson's path() so that
 * absent fields yield null, empty lists or a missing node instead of errors. Shape errors become
 * InvalidImportEnvelopeException with a code: NOT_AN_ENVELOPE for the root,
 * INVALID_PROXY_DEFINITION for a missing context path or plan name, and INVALID_ENVELOPE_VALUE for
 * unusable configuration values. parseRoot runs first, and the other readers take the api node or
 * a plan node beneath it. asObject is also used by the export writer, so both sides hold
 * configurations as objects.
 */
package com.mineza.gamma.module.aim.infra.service_provider.deployable;

import static com.mineza.gamma.module.aim.core.deployable.exception.InvalidImportEnvelopeException.Code.INVALID_ENVELOPE_VALUE;
import static com.mineza.gamma.module.aim.core.deployable.exception.InvalidImportEnvelopeException.Code.INVALID_PROXY_DEFINITION;
import static com.mineza.gamma.module.aim.core.deployable.exception.InvalidImportEnvelopeException.Code.NOT_AN_ENVELOPE;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.mineza.gamma.module.aim.core.deployable.exception.InvalidImportEnvelopeException;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableResponseTemplate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Reads the nodes of an export file: {@code {"api": <v4 definition>, "plans": [...], "gamma": {...}}}.
 * A malformed node is an {@link InvalidImportEnvelopeException}.
 */
public final class ClassicExportNodes {

    /**
     * Used for the root and for configurations stored as strings; methods taking a mapper use the
     * caller's instead.
     */
    private static final ObjectMapper PARSER = new ObjectMapper();

    private ClassicExportNodes() {}

    /**
     * The label only appears in error messages.
     */
    public static JsonNode parseRoot(@Nullable String json, String label) {
        JsonNode root;
        try {
            // A null input is not parsed and falls through to the not-an-object error below.
            root = json == null ? null : PARSER.readTree(json);
        } catch (JsonProcessingException e) {
            throw new InvalidImportEnvelopeException(NOT_AN_ENVELOPE, "The " + label + " file is not valid JSON.", e);
        }
        // A JSON array or scalar at the root is rejected as well.
        if (root == null || !root.isObject()) {
            throw new InvalidImportEnvelopeException(NOT_AN_ENVELOPE, "The " + label + " file is not a JSON object.");
        }
        return root;
    }

    /** The text of a field, or null when it is missing or JSON null. */
    public static @Nullable String text(JsonNode node, String field) {
        JsonNode value = node.path(field);
        // Non-text nodes give their text form, e.g. the number 5 gives "5".
        return value.isMissingNode() || value.isNull() ? null : value.asText();
    }

    /** The text of a field, or null when it is missing, null or blank. */
    public static @Nullable String nonBlankText(JsonNode node, String field) {
        String value = text(node, field);
        return value == null || value.isBlank() ? null : value;
    }

    public static String apiVersionOrDefault(JsonNode api, String defaultVersion) {
        // A blank apiVersion counts as absent, so "  " yields the default.
        String version = nonBlankText(api, "apiVersion");
        return version == null ? defaultVersion : version;
    }

    /** The first path of the HTTP listener, without a trailing slash; null when the definition has none. */
    public static @Nullable String contextPath(JsonNode api) {
        JsonNode path = firstPath(api);
        // A blank path counts as no path.
        String value = path == null ? null : nonBlankText(path, "path");
        return value == null ? null : withoutTrailingSlash(value);
    }

    /** As {@link #contextPath}, but the path is required and must not be bound to a virtual host. */
    public static String contextPathWithoutVirtualHost(JsonNode api, String label) {
        JsonNode path = firstPath(api);
        String value = path == null ? null : nonBlankText(path, "path");
        // Unlike contextPath, a missing path is an error here rather than null.
        if (value == null) {
            throw new InvalidImportEnvelopeException(INVALID_PROXY_DEFINITION, "The " + label + " definition declares no context path.");
        }
        // Only the first path is checked for a host.
        if (nonBlankText(path, "host") != null) {
            throw new InvalidImportEnvelopeException(INVALID_PROXY_DEFINITION,
                "The " + label + " definition binds its path to a virtual host, which is not supported.");
        }
        return withoutTrailingSlash(value);
    }

    public static String withoutTrailingSlash(String path) {
        String result = path;
        // The length guard keeps the root: "/api//" becomes "/api", while "/" stays "/".
        while (result.length() > 1 && result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    public static List<String> tags(JsonNode api) {
        var tags = new ArrayList<String>();
        // A missing tags node iterates nothing; non-text and blank entries are skipped, and the
        // result is immutable.
        for (JsonNode tag : api.path("tags")) {
            if (tag.isTextual() && !tag.asText().isBlank()) {
                tags.add(tag.asText());
            }
        }
        return List.copyOf(tags);
    }

    /** The v4 {@code responseTemplates} map (key → media type → template) as rows. */
    public static List<DeployableResponseTemplate> responseTemplates(JsonNode api) {
        var rows = new ArrayList<DeployableResponseTemplate>();
        // A missing responseTemplates node has no fields, giving an empty list.
        var keys = api.path("responseTemplates").fields();
        while (keys.hasNext()) {
            var key = keys.next();
            var mediaTypes = key.getValue().fields();
            while (mediaTypes.hasNext()) {
                var mediaType = mediaTypes.next();
                JsonNode template = mediaType.getValue();
                Map<String, String> headers = null;
                // headers stays null rather than an empty map when the template declares none;
                // header values go through asText.
                if (template.path("headers").isObject()) {
                    headers = new LinkedHashMap<>();
                    var fields = template.path("headers").fields();
                    while (fields.hasNext()) {
                        var header = fields.next();
                        headers.put(header.getKey(), header.getValue().asText());
                    }
                }
                // Only a numeric status is kept; a status written as a string gives null.
                JsonNode status = template.path("status");
                // One row per key and media type pair; propagateErrorKeyToLogs defaults to false
                // when absent or not boolean.
                rows.add(new DeployableResponseTemplate(
                    key.getKey(),
                    mediaType.getKey(),
                    status.isNumber() ? status.asInt() : null,
                    headers,
                    text(template, "body"),
                    template.path("propagateErrorKeyToLogs").asBoolean(false)
                ));
            }
        }
        return List.copyOf(rows);
    }

    /** The configuration objects of the endpoints whose type is the given connector type, in definition order. */
    public static List<JsonNode> endpointConfigurations(JsonNode api, String connectorType) {
        var configurations = new ArrayList<JsonNode>();
        for (JsonNode group : api.path("endpointGroups")) {
            for (JsonNode endpoint : group.path("endpoints")) {
                if (connectorType.equalsIgnoreCase(endpoint.path("type").asText(""))) {
                    configurations.add(asObject(endpoint.path("configuration")));
                }
            }
        }
        return configurations;
    }

    /** The configuration of the first entrypoint of the given type; a missing node when there is none. */
    public static JsonNode entrypointConfiguration(JsonNode api, String type) {
        for (JsonNode listener : api.path("listeners")) {
            for (JsonNode entrypoint : listener.path("entrypoints")) {
                // Entrypoint types match case-sensitively, unlike endpoint types above.
                if (type.equals(entrypoint.path("type").asText(""))) {
                    return asObject(entrypoint.path("configuration"));
                }
            }
        }
        return MissingNode.getInstance();
    }

    /** The upstream auth object as a map; null when absent. */
    public static @Nullable Map<String, Object> upstreamAuth(ObjectMapper mapper, JsonNode node) {
        // Null and absent both mean no upstream auth; any other non-object, such as an array, is
        // an error.
        if (node.isMissingNode() || node.isNull()) {
            return null;
        }
        if (!node.isObject()) {
            throw new InvalidImportEnvelopeException(INVALID_ENVELOPE_VALUE, "The upstreamAuth of an endpoint is not an object.");
        }
        // A LinkedHashMap keeps the keys in the order of the JSON.
        return mapper.convertValue(node, new TypeReference<LinkedHashMap<String, Object>>() {});
    }

    public static String planName(JsonNode plan) {
        // A blank name counts as missing.
        String name = nonBlankText(plan, "name");
        if (name == null) {
            throw new InvalidImportEnvelopeException(INVALID_PROXY_DEFINITION, "A plan in the exported file declares no name.");
        }
        return name;
    }

    /**
     * An object node as is; a configuration written as a JSON string (as the v4 definition may hold it) is parsed;
     * anything else is a missing node.
     */
    public static JsonNode asObject(JsonNode node) {
        if (node.isObject()) {
            return node;
        }
        if (node.isTextual()) {
            try {
                // A string that parses to something other than an object, such as an array, falls
                // through to the missing node; text that is not JSON throws.
                JsonNode parsed = PARSER.readTree(node.asText());
                if (parsed != null && parsed.isObject()) {
                    return parsed;
                }
            } catch (JsonProcessingException e) {
                throw new InvalidImportEnvelopeException(INVALID_ENVELOPE_VALUE, "A configuration in the exported file is not valid JSON.", e);
            }
        }
        return MissingNode.getInstance();
    }

    public static <T> T configurationAs(ObjectMapper mapper, JsonNode node, Class<T> type, @Nullable String securityType) {
        try {
            // A missing node is converted as an empty object, so the target type's defaults apply.
            return mapper.treeToValue(node.isMissingNode() ? mapper.createObjectNode() : node, type);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            throw new InvalidImportEnvelopeException(INVALID_ENVELOPE_VALUE,
                "The configuration of a " + securityType + " plan does not match its security type.", e);
        }
    }

    private static @Nullable JsonNode firstPath(JsonNode api) {
        // Listeners without a non-empty paths array are skipped, so the first path of the first
        // listener that has one is taken.
        for (JsonNode listener : api.path("listeners")) {
            JsonNode paths = listener.path("paths");
            if (paths.isArray() && !paths.isEmpty()) {
                return paths.get(0);
            }
        }
        return null;
    }
}
