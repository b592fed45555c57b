package com.mineza.gamma.authorization.core.scim.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * A SCIM attribute path: an optional schema namespace, then the {@code .}-separated segments below it,
 * as a SCIM resource schema writes it.
 *
 * <p>{@code userName} has no namespace — the SCIM core attributes are implicit, their schema is the
 * resource's own. {@code urn:ietf:params:scim:schemas:extension:custom:2.0:User:emails.primary} pairs the
 * namespace with the segments read below the resource. Both are accepted: the core attribute {@code emails} is
 * as valid a mapping source as an extension attribute {@code department}.
 *
 * <p>{@link #resolveValue} is forgiving on case: a field name falls back to a case-insensitive match, and a
 * core schema is recognised in any case.
 *
 * @param schemaUrn the schema namespace, or {@code null} for a top-level attribute of the resource
 * @param segments the dotted segments read below the namespace, outermost first; empty when there are none
 */
public record ScimAttributePath(@Nullable String schemaUrn, List<String> segments) {
    /**
     * Compact constructor: {@code segments} is copied into an immutable {@link List}, so a caller passing a
     * mutable list cannot change the path afterwards. {@link List#copyOf(java.util.Collection)} also rejects
     * {@code null} entries.
     */
    public ScimAttributePath {
        segments = List.copyOf(segments);
    }

    /**
     * Parses a path as it appears in a directory's resource schema or in a mapping rule.
     *
     * <p>A path starting with {@code urn:} carries a namespace: everything before the last colon is the
     * namespace and everything after it the dotted segments. A urn with nothing behind its last colon is kept
     * whole as the namespace, with no segments.
     */
    public static ScimAttributePath parse(String path) {
        // Stripped again because parse is public; callers other than Rule may pass surrounding
        // whitespace.
        var trimmed = path.strip();
        if (!trimmed.startsWith("urn:")) {
            return new ScimAttributePath(null, split(trimmed));
        }
        // Splits at the last colon, so dots inside the namespace survive.
        // "urn:…:extension:custom:2.0:User:emails.primary" gives the namespace "urn:…:User" and
        // the segments [emails, primary].
        var lastColon = trimmed.lastIndexOf(':');
        if (lastColon < 0 || lastColon == trimmed.length() - 1) {
            // No attribute behind the last colon: the whole urn is the namespace, with no segments.
            return new ScimAttributePath(trimmed, List.of());
        }
        return new ScimAttributePath(trimmed.substring(0, lastColon), split(trimmed.substring(lastColon + 1)));
    }

    /**
     * The text value the path points at on {@code user}, or empty when the user does not carry it.
     *
     * <p>Only a scalar value is read. JSON null, and a whitespace-only value, count as absent.
     */
    public Optional<String> resolve(JsonNode user) {
        // Stricter than resolveValue: exact-case names only, no descent into arrays, and a core
        // schemaUrn is looked up as a field like any other.
        var target = user;
        if (schemaUrn != null) {
            target = target.get(schemaUrn);
        }
        for (var segment : segments) {
            if (target == null) {
                return Optional.empty();
            }
            target = target.get(segment);
        }
        // An array or object at the end of the path reads as absent.
        if (target == null || !target.isValueNode() || target.isNull()) {
            return Optional.empty();
        }
        var text = target.asText();
        return text == null || text.isBlank() ? Optional.empty() : Optional.of(text);
    }

    /**
     * The typed value the path points at on {@code resource}, as one value or — when the path reaches or
     * passes through a JSON array — the distinct values as a list.
     *
     * <p>Unlike {@link #resolve}, this keeps SCIM's own typing: a boolean stays a boolean instead of being
     * folded to {@code "true"}, and an array keeps every representable scalar.
     *
     * <p>Objects are dropped rather than stringified — a complex attribute has no single value to store.
     *
     * <p>A null or blank scalar counts as absent, exactly as in {@link #resolve}, and an array whose every
     * element is absent resolves to nothing rather than to an empty list.
     */
    public Optional<Object> resolveValue(JsonNode resource) {
        // The frontier of nodes reached so far; it fans out wherever the path crosses an array.
        List<JsonNode> nodes = new ArrayList<>();
        nodes.add(resource);
        var multiValued = false;
        // A core schema namespace names the resource's own attributes; only an extension namespace is a
        // JSON object to descend into.
        var coreNamespace = schemaUrn != null && isCoreSchema(schemaUrn);
        // An extension namespace is looked up like a field, with the same case-insensitive
        // fallback.
        if (schemaUrn != null && !coreNamespace) {
            nodes = fields(nodes, schemaUrn);
        }
        for (var segment : segments) {
            // Passing through an array makes the result multi-valued.
            multiValued |= nodes.stream().anyMatch(JsonNode::isArray);
            nodes = fields(flatten(nodes), segment);
        }
        // An array at the end of the path also makes the result multi-valued.
        multiValued |= nodes.stream().anyMatch(JsonNode::isArray);
        // Values are sorted by class name, then text: Boolean before Integer before String.
        // Numbers compare as text, so 10 sorts before 9.
        var values = flatten(nodes)
            .stream()
            .map(ScimAttributePath::scalar)
            .flatMap(Optional::stream)
            .distinct()
            // a canonical order, so the result does not depend on the order the document lists its values in
            .sorted(Comparator.<Object, String>comparing(value -> value.getClass().getName()).thenComparing(String::valueOf))
            .toList();
        if (values.isEmpty()) {
            return Optional.empty();
        }
        // Without any array the frontier holds at most one node, so get(0) is the only value.
        return multiValued ? Optional.of(values) : Optional.of(values.get(0));
    }

    private static boolean isCoreSchema(String urn) {
        // Case-insensitive: a copied upper-case namespace is still a core schema.
        return urn.toLowerCase(Locale.ROOT).startsWith("urn:ietf:params:scim:schemas:core:");
    }

    private static List<JsonNode> flatten(List<JsonNode> nodes) {
        var flat = new ArrayList<JsonNode>();
        for (var node : nodes) {
            if (node.isArray()) {
                node.forEach(flat::add);
            } else {
                flat.add(node);
            }
        }
        return flat;
    }

    /**
     * JSON null fields are dropped here, so they never reach scalar().
     */
    private static List<JsonNode> fields(List<JsonNode> nodes, String name) {
        var found = new ArrayList<JsonNode>();
        for (var node : nodes) {
            var field = field(node, name);
            if (field != null && !field.isNull()) {
                found.add(field);
            }
        }
        return found;
    }

    /**
     * A scalar met mid-path has no fields, so the path stops resolving there.
     */
    private static @Nullable JsonNode field(JsonNode node, String name) {
        if (!node.isObject()) {
            return null;
        }
        var exact = node.get(name);
        if (exact != null) {
            return exact;
        }
        // No exact match: fall back to the first field whose name matches ignoring case.
        for (Map.Entry<String, JsonNode> entry : node.properties()) {
            if (entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }
        return null;
    }

    private static Optional<Object> scalar(JsonNode node) {
        if (node.isBoolean()) {
            return Optional.of(node.booleanValue());
        } else if (node.isIntegralNumber() && node.canConvertToInt()) {
            return Optional.of(node.intValue());
        } else if (node.isIntegralNumber() && node.canConvertToLong()) {
            return Optional.of(node.longValue());
        } else if (node.isFloatingPointNumber()) {
            return Optional.of(node.doubleValue());
        } else if (node.isValueNode() && !node.isNull()) {
            // a string, or an integer too large for a long, kept as its text.
            var text = node.asText();
            return text.isBlank() ? Optional.empty() : Optional.of(text);
        }
        return Optional.empty();
    }

    private static List<String> split(String dotted) {
        // The -1 limit keeps trailing empty segments, so "a." gives [a, ""], which
        // requireValidRule rejects. An empty string gives no segments.
        return dotted.isEmpty() ? List.of() : List.of(dotted.split("\\.", -1));
    }
}
