package com.mineza.gamma.module.aim.infra.service_provider.tool;

import com.fasterxml.jackson.core.JsonPointer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.gravitee.node.logging.NodeLoggerFactory;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.snakeyaml.engine.v2.api.Load;
import org.snakeyaml.engine.v2.api.LoadSettings;

/**
 * Finds the "$ref" targets of a schema that the spec does not resolve. The spec is parsed lazily,
 * at most once per instance, and only when a schema has references.
 */
final class OpenApiSchemaReferences {

    private static final Logger log = NodeLoggerFactory.getLogger(OpenApiSchemaReferences.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String REF = "$ref";
    private static final String OAS3_SCHEMAS = "/components/schemas/";
    private static final String SWAGGER2_DEFINITIONS = "/definitions/";
    // JSON Schema keywords whose values are instance data, not schemas: a "$ref" nested
    // there is part of the payload, not a reference to resolve, so it is not traversed.
    private static final Set<String> DATA_KEYWORDS = Set.of("example", "examples", "default", "enum", "const");
    // Bounds for loading a YAML document.
    private static final int CODE_POINT_LIMIT = 50 * 1024 * 1024;
    // Allows a spec's reusable anchors while capping alias-expansion work.
    private static final int MAX_ALIASES = 200;

    private final String spec;
    private @Nullable JsonNode document;
    /**
     * Separates "not read yet" from "read and unreadable" (a null document), so a bad spec is not
     * parsed or logged again on later calls.
     */
    private boolean documentRead;

    private OpenApiSchemaReferences(String spec) {
        this.spec = spec;
    }

    static OpenApiSchemaReferences of(String spec) {
        return new OpenApiSchemaReferences(spec);
    }

    // The "$ref" targets of the schema that do not resolve to a node of the document;
    // targets outside the document count as unresolved. When the document cannot be read,
    // nothing is reported. Every unresolved target is returned, not only the first one.
    Set<String> unresolved(@Nullable JsonNode schema) {
        Set<String> refs = new LinkedHashSet<>();
        collect(schema, refs);
        // A schema without references never triggers parsing of the spec.
        if (refs.isEmpty()) {
            return refs;
        }
        JsonNode doc = document();
        if (doc == null) {
            // An unreadable document reports nothing instead of flagging every reference.
            return Set.of();
        }
        refs.removeIf(ref -> resolves(doc, ref));
        return refs;
    }

    private static void collect(@Nullable JsonNode node, Set<String> refs) {
        if (node == null) {
            return;
        }
        if (node.isArray()) {
            node.forEach(item -> collect(item, refs));
            return;
        }
        if (!node.isObject()) {
            // Scalars (strings, numbers, booleans) hold no references.
            return;
        }
        // A node's own "$ref" is recorded and its other fields are still walked.
        JsonNode ref = node.get(REF);
        if (ref != null && ref.isTextual()) {
            refs.add(ref.asText());
        }
        Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            if (!DATA_KEYWORDS.contains(field.getKey())) {
                collect(field.getValue(), refs);
            }
        }
    }

    private @Nullable JsonNode document() {
        if (!documentRead) {
            document = readDocument(spec);
            documentRead = true;
        }
        return document;
    }

    // A JSON-pointer intra-document reference (RFC 6901) resolving to an actual node.
    // Any other reference does not resolve.
    private static boolean resolves(JsonNode document, String ref) {
        if (!ref.startsWith("#")) {
            return false;
        }
        // For example, "#/components/schemas/Pet" becomes the pointer "/components/schemas/Pet",
        // and a bare "#" becomes the root pointer.
        Optional<JsonPointer> pointer = pointer(ref.substring(1));
        if (pointer.isEmpty()) {
            return false;
        }
        if (!document.at(pointer.get()).isMissingNode()) {
            return true;
        }
        // Swagger 2 holds schemas in "#/definitions"; in a Swagger document a reference to
        // the OAS3 location "#/components/schemas/..." resolves against those definitions.
        String path = pointer.get().toString();
        return document.has("swagger")
            && path.startsWith(OAS3_SCHEMAS)
            && pointer(SWAGGER2_DEFINITIONS + path.substring(OAS3_SCHEMAS.length()))
                .map(p -> !document.at(p).isMissingNode())
                .orElse(false);
    }

    private static Optional<JsonPointer> pointer(String fragment) {
        try {
            // Keep a literal '+' instead of letting URLDecoder turn it into a space.
            String decoded = URLDecoder.decode(fragment.replace("+", "%2B"), StandardCharsets.UTF_8);
            return Optional.of(JsonPointer.compile(decoded));
        } catch (IllegalArgumentException malformed) {
            // A malformed percent-escape or pointer.
            return Optional.empty();
        }
    }

    // The parsed document, or null when the spec cannot be read as a JSON or YAML mapping.
    private static @Nullable JsonNode readDocument(String spec) {
        try {
            // JSON is read directly; anything else is loaded as YAML.
            if (spec.stripLeading().startsWith("{")) {
                // Only leading whitespace is ignored before the '{'.
                return MAPPER.readTree(spec);
            }
            Load yaml = new Load(
                LoadSettings.builder().setCodePointLimit(CODE_POINT_LIMIT).setMaxAliasesForCollections(MAX_ALIASES).build()
            );
            Object loaded = yaml.loadFromString(spec);
            // Only a mapping at the root is a document.
            return loaded instanceof Map<?, ?> ? MAPPER.valueToTree(loaded) : null;
        } catch (Exception e) {
            // Any parse failure, including an exceeded limit, is logged at warn and yields null.
            log.warn("Cannot read the OpenAPI document to check its references: {}", e.getMessage());
            return null;
        }
    }
}
